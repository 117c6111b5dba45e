package com.lanmevan.driverdayplanner.data

// Language support
data class Language(
    val code: String,
    val name: String,
    val nativeName: String,
    val flag: String
)
