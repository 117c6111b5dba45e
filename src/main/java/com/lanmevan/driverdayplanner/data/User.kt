package com.lanmevan.driverdayplanner.data

/**
 * Representa un usuario del sistema.
 */
data class User(
    val id: String,
    val name: String,
    val email: String,
    val role: String = "driver",
    val driverCode: String = ""
)
