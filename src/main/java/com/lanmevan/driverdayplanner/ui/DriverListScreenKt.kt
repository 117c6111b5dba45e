package com.lanmevan.driverdayplanner.ui

import androidx.compose.runtime.MutableState

// State accessors the add-driver bottom sheet uses to read and write its
// selected tab, driver name and driver ID.
private fun getSelectedAddTab(selectedAddTab: MutableState<Int>): Int {
    // Reading value inside a composable subscribes that scope, so a later write recomposes it.
    return selectedAddTab.value
}

private fun setSelectedAddTab(selectedAddTab: MutableState<Int>, value: Int) {
    // Assigning value schedules recomposition of every scope that read this state.
    selectedAddTab.value = value
}

private fun getDriverName(driverName: MutableState<String>): String {
    return driverName.value
}

private fun setDriverName(driverName: MutableState<String>, value: String) {
    driverName.value = value
}

private fun getDriverId(driverId: MutableState<String>): String {
    return driverId.value
}

private fun setDriverId(driverId: MutableState<String>, value: String) {
    driverId.value = value
}
