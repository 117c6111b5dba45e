package com.lanmevan.driverdayplanner.data

// Schengen status levels
enum class SchengenStatus {
    /**
     * The levels run from least to most severe.
     */
    SAFE,
    WARNING,
    CRITICAL
}
