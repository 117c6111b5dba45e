/*
 * Shows a snackbar reporting an import's outcome: a true flag picks the import success string,
 * false picks the import failure string.
 */
package com.lanmevan.driverdayplanner.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.lanmevan.driverdayplanner.R

internal suspend fun showImportResultSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
    imported: Boolean
) {
    // The call suspends until the snackbar is dismissed.
    snackbarHostState.showSnackbar(
        message = context.getString(
            if (imported) R.string.import_success else R.string.import_failed
        )
    )
}
