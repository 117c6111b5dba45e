package com.lanmevan.driverdayplanner

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings

import com.lanmevan.driverdayplanner.data.AuthManager
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.ui.theme.BrandColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Gives each screen a fixed rank, with DriverDetail after the three tab screens. The `when` has no
 * else branch, so a new Screen subtype will not compile until it is given a rank here.
 */
private fun screenOrder(screen: Screen): Int = when (screen) {
    Screen.DriverList -> 0
    Screen.Account -> 1
    Screen.Settings -> 2
    is Screen.DriverDetail -> 3
}

@Composable
private fun SplashOverlay(exit: Boolean) {
    // animateFloatAsState starts at its first target without animating, so the logo appears at
    // 0.82 and only grows, to 1.08, once exit turns true.
    val scale by animateFloatAsState(
        targetValue = if (exit) 1.08f else 0.82f,
        animationSpec = tween(durationMillis = 360, easing = FastOutSlowInEasing),
        label = "splashScale"
    )
    // The fade takes 320 ms and the scale takes 360 ms, so the overlay is fully transparent
    // slightly before the logo stops growing.
    val alpha by animateFloatAsState(
        targetValue = if (exit) 0f else 1f,
        animationSpec = tween(durationMillis = 320),
        label = "splashAlpha"
    )
    // Alpha is applied to the whole surface, so the logo and the caption fade out together.
    Surface(
        color = BrandColors.background,
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer(alpha = alpha)
            .background(BrandColors.background)
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = null,
                    modifier = Modifier
                        .size(176.dp)
                        .graphicsLayer(scaleX = scale, scaleY = scale),
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    stringResource(R.string.powered_by),
                    color = BrandColors.primary,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

@Composable
private fun AccountScreen(
    onBack: () -> Unit,
    onShowLogin: () -> Unit,
    onGuestReset: () -> Unit
) {
    // This scope is tied to the composition. Leaving the screen cancels any sync still running.
    val scope = rememberCoroutineScope()
    val user by AuthManager.currentUser.collectAsState()
    val isLoggedIn by AuthManager.isLoggedIn.collectAsState()
    val isGuest by AuthManager.isGuestMode.collectAsState()
    val drivers by DriverRepository.drivers.collectAsState()
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TextButton(onClick = onBack) {
            Text(stringResource(R.string.back), color = BrandColors.primary)
        }
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.account_tab), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        // Copied into a local val so the null check below smart-casts. A delegated state property
        // cannot be smart-cast.
        val currentUser = user
        // A logged-in flag with a null user falls through to the guest check. If neither branch
        // applies, only the back button and the heading are shown.
        if (isLoggedIn && currentUser != null) {
            // Accounts without an e-mail are shown by their driver code
            val accountLabel = if (currentUser.email.isBlank() && currentUser.driverCode.isNotBlank()) currentUser.driverCode else currentUser.email
            // When both the e-mail and the driver code are blank, the label is empty.
            Text(accountLabel, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.logged_in),
                    color = BrandColors.success,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.width(8.dp))
                // Only the exact, case-sensitive value "admin" gets the admin badge. Every other
                // role is shown as a driver.
                val isAdmin = currentUser.role == "admin"
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = if (isAdmin) BrandColors.success.copy(alpha = 0.15f) else BrandColors.primary.copy(alpha = 0.15f)
                ) {
                    Text(
                        if (isAdmin) stringResource(R.string.role_admin) else stringResource(R.string.role_driver),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = if (isAdmin) BrandColors.success else BrandColors.primary,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // The two calls run one after the other on the IO dispatcher. The pull starts only
            // after syncToServer returns normally, so local data is pushed before server data is
            // fetched.
            Button(
                onClick = {
                    scope.launch(Dispatchers.IO) {
                        DriverRepository.syncToServer()
                        DriverRepository.pullFromServer()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.sync_now)) }
            Spacer(Modifier.height(8.dp))
            // Logout runs before onGuestReset, so the reset callback sees the user already logged
            // out.
            Button(
                onClick = { AuthManager.logout(); onGuestReset() },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) { Text(stringResource(R.string.logout)) }
        } else if (isGuest) {
            Text(stringResource(R.string.guest_mode), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.guest_mode_desc),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(4.dp))
            // The local driver count is shown only in guest mode.
            Text(
                stringResource(R.string.local_drivers_count, drivers.size),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = onShowLogin,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = BrandColors.primary)
            ) { Text(stringResource(R.string.login)) }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { onGuestReset() },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) { Text(stringResource(R.string.reset_login_modes)) }
        }
    }
}

@Composable
private fun AppBottomBar(
    selectedTab: RootTab,
    onTabSelected: (RootTab) -> Unit
) {
    Surface(
        color = BrandColors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp
    ) {
        // The clip rounds only the top corners. The shadow comes from the outer Surface and is not
        // clipped.
        NavigationBar(
            containerColor = BrandColors.surface,
            modifier = Modifier.clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
        ) {
            // This list fixes the left-to-right order of the tabs. Each tab's iconScale state is
            // remembered by its position in the list, so reordering or filtering the list at
            // runtime would hand one tab's animation state to another.
            listOf(RootTab.Drivers, RootTab.Account, RootTab.Settings).forEach { tab ->
                val selected = selectedTab == tab
                // No animationSpec is given, so the default spring animates the change between 1.0
                // and 1.1.
                val iconScale by animateFloatAsState(
                    targetValue = if (selected) 1.1f else 1f,
                    label = "tabIconScale"
                )
                NavigationBarItem(
                    selected = selected,
                    onClick = { onTabSelected(tab) },
                    icon = {
                        Icon(
                            imageVector = when (tab) {
                                // This `when` has no else branch, so a new RootTab value needs an
                                // icon here and a label below before it compiles.
                                RootTab.Drivers -> Icons.Default.Home
                                RootTab.Account -> Icons.Default.Person
                                RootTab.Settings -> Icons.Default.Settings
                            },
                            contentDescription = null,
                            modifier = Modifier.graphicsLayer(scaleX = iconScale, scaleY = iconScale)
                        )
                    },
                    label = {
                        Text(
                            when (tab) {
                                RootTab.Drivers -> stringResource(R.string.drivers_tab)
                                RootTab.Account -> stringResource(R.string.account_tab)
                                RootTab.Settings -> stringResource(R.string.settings)
                            }
                        )
                    },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = BrandColors.primary,
                        selectedTextColor = BrandColors.primary,
                        indicatorColor = BrandColors.primarySoft,
                        unselectedIconColor = BrandColors.textSecondary,
                        unselectedTextColor = BrandColors.textSecondary
                    )
                )
            }
        }
    }
}
