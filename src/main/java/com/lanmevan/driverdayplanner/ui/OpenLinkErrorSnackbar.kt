/*
 * Shows a snackbar with the open-link error message. The call suspends until the snackbar is
 * dismissed.
 */
package com.lanmevan.driverdayplanner.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.lanmevan.driverdayplanner.R

internal suspend fun showOpenLinkErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context
) {
    snackbarHostState.showSnackbar(
        message = context.getString(R.string.error_open_link)
    )
}
