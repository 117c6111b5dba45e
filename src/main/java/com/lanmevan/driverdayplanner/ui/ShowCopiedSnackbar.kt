/*
 * Posts a snackbar carrying the localised "copied" string.
 */
package com.lanmevan.driverdayplanner.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.lanmevan.driverdayplanner.R

/** Shows a “Copied” snackbar. */
internal suspend fun showCopiedSnackbar(snackbarHostState: SnackbarHostState, context: Context) {
    // showSnackbar suspends until the snackbar is dismissed, so the calling coroutine waits until
    // then.
    snackbarHostState.showSnackbar(context.getString(R.string.copied))
}
