package com.lanmevan.driverdayplanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanmevan.driverdayplanner.R
import com.lanmevan.driverdayplanner.ui.theme.BrandColors

// Dashboard row of driver statistics; when the space is narrow the tiles
// are laid out in a column of two rows instead of a single row.
@Composable
private fun DashboardStatsRow(totalDrivers: Int, safeCount: Int, warningCount: Int, criticalCount: Int) {
    // maxWidth is measured inside the 16dp side padding, so the 360dp threshold applies to the
    // tile area, not the full screen width.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // At 340dp, one row gives each tile (340 − 3×10) / 4 = 77.5dp, while the 2×2 grid gives
        // (340 − 10) / 2 = 165dp.
        val compact = maxWidth < 360.dp
        if (compact) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Equal weights split what is left after the 10dp gaps evenly, so tiles in a
                    // row always share one width.
                    StatsTile(Modifier.weight(1f), stringResource(R.string.stats_drivers), totalDrivers, BrandColors.primary)
                    StatsTile(Modifier.weight(1f), stringResource(R.string.stats_safe), safeCount, BrandColors.success)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    StatsTile(Modifier.weight(1f), stringResource(R.string.stats_risk), warningCount, BrandColors.warning)
                    StatsTile(Modifier.weight(1f), stringResource(R.string.stats_risk), criticalCount, BrandColors.danger)
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                StatsTile(Modifier.weight(1f), stringResource(R.string.stats_drivers), totalDrivers, BrandColors.primary)
                StatsTile(Modifier.weight(1f), stringResource(R.string.stats_safe), safeCount, BrandColors.success)
                StatsTile(Modifier.weight(1f), stringResource(R.string.stats_risk), warningCount, BrandColors.warning)
                StatsTile(Modifier.weight(1f), stringResource(R.string.stats_risk), criticalCount, BrandColors.danger)
            }
        }
    }
}
