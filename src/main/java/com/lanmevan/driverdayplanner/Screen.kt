/*
 * A closed set of destinations, where only DriverDetail carries data: the chosen driver's id.
 */
package com.lanmevan.driverdayplanner

sealed class Screen {
    data object DriverList : Screen()
    data class DriverDetail(val driverId: String) : Screen()
    data object Account : Screen()
    data object Settings : Screen()
}
