/*
 * Shows a snackbar reporting an export's outcome: a true flag picks the export success string,
 * false picks the export failure string.
 */
package com.lanmevan.driverdayplanner.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.lanmevan.driverdayplanner.R

internal suspend fun showExportResultSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
    exported: Boolean
) {
    // The call suspends until the snackbar is dismissed.
    snackbarHostState.showSnackbar(
        message = context.getString(
            if (exported) R.string.export_success else R.string.export_failed
        )
    )
}
