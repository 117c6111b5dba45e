/*
 * Holds a driver's name, a random-UUID default id and a set of dates.
 */
package com.lanmevan.driverdayplanner.data

import java.time.LocalDate
import java.util.UUID

data class Driver(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val schengenDays: Set<LocalDate> = emptySet()
)
