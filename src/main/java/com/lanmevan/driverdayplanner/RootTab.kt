/*
 * Lists the three top-level tabs: Drivers, Account and Settings.
 */
package com.lanmevan.driverdayplanner

enum class RootTab { Drivers, Account, Settings }
