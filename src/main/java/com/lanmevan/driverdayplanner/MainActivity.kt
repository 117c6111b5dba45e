/*
 * Sets up the app's single activity and its whole Compose UI. Before the context is attached it
 * applies the stored locale; in onCreate it initializes the singleton managers, schedules
 * background work and syncs with the server whenever a network appears. The UI keeps navigation in
 * remembered state: a tab key and an optional open driver id. A Screen is derived from these and
 * animated. The login screen, the language dialogs and the splash come after the Scaffold. All of
 * it is keyed by LanguageManager.languageChanged, so a language change rebuilds the tree and
 * resets any state remembered inside the key.
 */
package com.lanmevan.driverdayplanner

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lanmevan.driverdayplanner.data.AuthManager
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.data.LanguageManager
import com.lanmevan.driverdayplanner.data.SettingsManager
import com.lanmevan.driverdayplanner.notifications.NotificationHelper
import com.lanmevan.driverdayplanner.notifications.NotificationScheduler
import com.lanmevan.driverdayplanner.ui.DriverDetailScreen
import com.lanmevan.driverdayplanner.ui.DriverListScreen
import com.lanmevan.driverdayplanner.ui.LanguageOnboardingDialog
import com.lanmevan.driverdayplanner.ui.LanguageSelectorSheet
import com.lanmevan.driverdayplanner.ui.LoginScreen
import com.lanmevan.driverdayplanner.ui.SettingsScreen
import com.lanmevan.driverdayplanner.ui.theme.DriverDayPlannerTheme
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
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
import com.lanmevan.driverdayplanner.ui.theme.BrandColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Runs before onCreate, so every resource looked up through the wrapped context resolves in
     * the chosen locale. LanguageManager.init must come before getLocale. Locale.setDefault also
     * moves default-locale formatting to the same language.
     */
    override fun attachBaseContext(newBase: Context) {
        LanguageManager.init(newBase)
        val locale = LanguageManager.getLocale()
        Locale.setDefault(locale)
        val config = newBase.resources.configuration
        config.setLocale(locale)
        val wrapped = newBase.createConfigurationContext(config)
        super.attachBaseContext(wrapped)
    }

    // Registered in onCreate and released in onDestroy, so a recreated activity leaves no callback
    // behind that still holds the old one.
    private var networkCallback: android.net.ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize managers before setContent
        AuthManager.init(applicationContext)
        // These inits must run before the isLoggedIn read in the next block and before setContent
        // collects the managers' flows. The application context outlives this activity, so the
        // singletons don't keep a destroyed activity alive.
        DriverRepository.init(applicationContext)
        SettingsManager.init(applicationContext)

        // Create notification channels and sync the scheduler
        NotificationHelper.createNotificationChannels(applicationContext)
        NotificationScheduler.sync(applicationContext)
        // Schedule the link check while logged out
        if (!AuthManager.isLoggedIn.value) com.lanmevan.driverdayplanner.notifications.LinkCheckWorker.schedule(applicationContext)

        // Schedule widget updates
        com.lanmevan.driverdayplanner.widget.WidgetUpdateWorker.schedule(applicationContext)

        // lifecycleScope ties this background check to the activity, so it is cancelled in
        // onDestroy if it hasn't finished.
        lifecycleScope.launch(Dispatchers.IO) {
            NotificationHelper.checkAndSendNotifications(applicationContext)
        }

        // Sync with the server when the network becomes available.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val builder = android.net.NetworkRequest.Builder()
            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The callback runs off the main thread, for networks already connected at registration as
        // well as later ones. A sync can therefore run at startup and again on each reconnect. The
        // login state is read when the callback fires. Local changes are pushed before the server
        // copy is pulled.
        cm.registerNetworkCallback(builder.build(), object : android.net.ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                if (AuthManager.isLoggedIn.value) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        DriverRepository.syncToServer()
                        DriverRepository.pullFromServer()
                    }
                }
            }
        }.also { networkCallback = it })

        // Lets content draw behind the system bars; the Scaffold's innerPadding below keeps
        // screens clear of them.
        enableEdgeToEdge()

        // Holds only "skip_login". The guest choice sets it true. The account reset callback sets
        // it false, so the next launch shows the login screen again.
        val statePrefs = applicationContext.getSharedPreferences("app_state", MODE_PRIVATE)

        setContent {
            // Collected outside the key block below, so a new value changes the key and discards
            // everything remembered inside it.
            val languageVersion by LanguageManager.languageChanged.collectAsState()

            // Show the language onboarding until a language has been chosen.
            var showLanguageOnboarding by remember {
                // Remembered outside the key, so a language change made from the dialog doesn't
                // bring the dialog back.
                mutableStateOf(!LanguageManager.hasLanguageOnboarded())
            }

            var showLanguageSheet by remember { mutableStateOf(false) }

            // Login state
            val isLoggedIn by AuthManager.isLoggedIn.collectAsState()

            // Applies the selected locale to the activity
            val onLanguageChange: () -> Unit = {
                LanguageManager.updateLocale(this@MainActivity)
            }

            // When languageVersion changes, all remembered state in here starts over. That
            // includes the splash, the permission request, the tab (back to Drivers), the open
            // driver and the login flag, and strings are read again.
            key(languageVersion) {
                DriverDayPlannerTheme {
                    var showSplashOverlay by remember { mutableStateOf(true) }
                    var splashExitStarted by remember { mutableStateOf(false) }

                    // Fade out the splash overlay shortly after start
                    LaunchedEffect(Unit) {
                        // Timeline: the exit animation starts at 400 ms and the overlay leaves
                        // composition at 600 ms.
                        delay(400)
                        splashExitStarted = true
                        delay(200)
                        showSplashOverlay = false
                    }

                    // ── Runtime permission request ──
                    val permissionLauncher = rememberLauncherForActivityResult(
                        ActivityResultContracts.RequestMultiplePermissions()
                    ) { results ->
                        // The result is not handled here.
                    }
                    // Camera and location are asked for only when not yet granted. A missing
                    // fine-location grant requests both fine and coarse. Notifications are listed
                    // on API 33 and up. Nothing is launched when the list is empty.
                    LaunchedEffect(Unit) {
                        val needed = mutableListOf<String>()
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                            needed.add(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        if (ContextCompat.checkSelfPermission(
                                this@MainActivity, Manifest.permission.CAMERA
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            needed.add(Manifest.permission.CAMERA)
                        }
                        if (ContextCompat.checkSelfPermission(
                                this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
                            needed.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                        }
                        if (needed.isNotEmpty()) {
                            permissionLauncher.launch(needed.toTypedArray())
                        }
                    }

                    // Kept as a string; the mapping below sends any unknown value to the Drivers
                    // tab.
                    var selectedTabKey by remember { mutableStateOf("Drivers") }
                    var activeDriverId by remember { mutableStateOf<String?>(null) }
                    // Computed once per key lifetime. Not logged in with skip_login false gives
                    // true; a guest with skip_login true gives false. Later login changes reach it
                    // only through the LaunchedEffect further down.
                    var showLogin by remember {
                        mutableStateOf(!isLoggedIn && !statePrefs.getBoolean("skip_login", false))
                    }

                    val selectedTab = when (selectedTabKey) {
                        "Account" -> RootTab.Account
                        "Settings" -> RootTab.Settings
                        else -> RootTab.Drivers
                    }
                    // An opened driver takes precedence over the selected tab
                    val currentScreen: Screen = activeDriverId?.let { Screen.DriverDetail(it) }
                        ?: when (selectedTab) {
                            RootTab.Drivers -> Screen.DriverList
                            RootTab.Account -> Screen.Account
                            RootTab.Settings -> Screen.Settings
                        }
                    // The bottom bar is hidden while a driver is open, so the only way back from
                    // the detail screen is its onBack.
                    val showBottomBar = activeDriverId == null

                    Scaffold(
                        bottomBar = {
                            if (showBottomBar) {
                                // Clearing the open driver matters: without it a tab tap would
                                // change the key while the detail screen stayed on top.
                                AppBottomBar(selectedTab) { tab ->
                                    activeDriverId = null
                                    selectedTabKey = when (tab) {
                                        RootTab.Drivers -> "Drivers"
                                        RootTab.Account -> "Account"
                                        RootTab.Settings -> "Settings"
                                    }
                                }
                            }
                        }
                    ) { innerPadding ->
                    Surface(
                        modifier = Modifier.fillMaxSize().padding(innerPadding),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        // Slide direction follows screenOrder. DriverList (0) to Settings (2)
                        // enters from the right and leaves to the left, and the reverse slides the
                        // other way. Screens with equal order, such as one driver detail to
                        // another, only crossfade.
                        AnimatedContent(
                        targetState = currentScreen,
                        transitionSpec = {
                            // Slide in the direction of the screen order
                            val from = screenOrder(initialState)
                            val to = screenOrder(targetState)
                            if (to > from) {
                                (slideInHorizontally { it } + fadeIn()) togetherWith
                                    (slideOutHorizontally { -it } + fadeOut())
                            } else if (to < from) {
                                (slideInHorizontally { -it } + fadeIn()) togetherWith
                                    (slideOutHorizontally { it } + fadeOut())
                            } else {
                                fadeIn() togetherWith fadeOut()
                            }
                        },
                        label = "screenTransition"
                    ) { screen ->
                        when (screen) {
                            is Screen.DriverList -> {
                                // The settings shortcut only changes the tab key. On the list no
                                // driver is open, so this switches screens directly.
                                DriverListScreen(
                                    onDriverClick = { id -> activeDriverId = id },
                                    onLanguageChanged = onLanguageChange,
                                    onSettingsClick = { selectedTabKey = "Settings" }
                                )
                            }
                            is Screen.DriverDetail -> {
                                DriverDetailScreen(
                                    driverId = screen.driverId,
                                    onBack = { activeDriverId = null }
                                )
                            }
                            is Screen.Settings -> {
                                SettingsScreen(
                                    onBack = { selectedTabKey = "Drivers" },
                                    onLanguageChange = onLanguageChange
                                )
                            }
                            is Screen.Account -> {
                                // Arguments are positional: back, open login, reset. The reset
                                // wipes local drivers and turns skip_login off.
                                AccountScreen(
                                    { selectedTabKey = "Drivers" },
                                    { showLogin = true },
                                    {
                                        DriverRepository.clearAllDrivers()
                                        statePrefs.edit().putBoolean("skip_login", false).apply()
                                    }
                                )
                            }
                        }
                    }
                    }
                    }

                    // The login screen covers the tabs when asked for, and at launch until the user
                    // has logged in or chosen to go on as a guest.
                    LaunchedEffect(isLoggedIn) { if (isLoggedIn) showLogin = false }
                    // On success the overlay closes at once and the pull runs in the background.
                    // If the second element of the returned pair is true, control switches back to
                    // Main before the locale is applied again.
                    if (showLogin) {
                        LoginScreen(
                            onLoginSuccess = {
                                showLogin = false
                                lifecycleScope.launch(Dispatchers.IO) {
                                    if (DriverRepository.pullFromServer().second) {
                                        withContext(Dispatchers.Main) { onLanguageChange() }
                                    }
                                }
                            },
                            onContinueAsGuest = {
                                AuthManager.setGuestMode(true)
                                statePrefs.edit().putBoolean("skip_login", true).apply()
                                showLogin = false
                            }
                        )
                    }

                    // Keep switches to the device language and applies it. Choose hands over to
                    // the selector sheet. Dismiss only records that onboarding happened, with no
                    // locale change.
                    if (showLanguageOnboarding) {
                        LanguageOnboardingDialog(
                            onKeep = {
                                showLanguageOnboarding = false
                                LanguageManager.useDeviceLanguage()
                                onLanguageChange()
                            },
                            onChoose = {
                                showLanguageOnboarding = false
                                showLanguageSheet = true
                            },
                            onDismiss = {
                                showLanguageOnboarding = false
                                LanguageManager.markLanguageOnboarded()
                            }
                        )
                    }
                    // The sheet applies the language itself through onLanguageChanged. Closing it
                    // only hides it.
                    if (showLanguageSheet) {
                        LanguageSelectorSheet(
                            onDismiss = { showLanguageSheet = false },
                            onLanguageChanged = onLanguageChange
                        )
                    }

                    // Emitted after the login screen and language UI; removed by the timed effect
                    // above.
                    if (showSplashOverlay) SplashOverlay(splashExitStarted)
                }
            }
        }
    }

    /**
     * Unregistering releases the callback, which captures this activity's lifecycleScope. It must
     * run before super.onDestroy cancels that scope.
     */
    override fun onDestroy() {
        networkCallback?.let { (getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager).unregisterNetworkCallback(it) }
        super.onDestroy()
    }
}

/**
 * Fixed ranks for the transition. The detail screen ranks highest, so opening a driver slides in
 * from the right and leaving it slides back to the left. The first three follow the bottom bar's
 * tab order.
 */
private fun screenOrder(screen: Screen): Int = when (screen) {
    Screen.DriverList -> 0
    Screen.Account -> 1
    Screen.Settings -> 2
    is Screen.DriverDetail -> 3
}

/**
 * With exit false the logo sits at 0.82 scale, fully opaque. With exit true it grows to 1.08 over
 * 360 ms while the layer fades to 0 over 320 ms. The alpha is on the outer layer, so logo, text
 * and background fade together.
 */
@Composable
private fun SplashOverlay(exit: Boolean) {
    val scale by animateFloatAsState(
        targetValue = if (exit) 1.08f else 0.82f,
        animationSpec = tween(durationMillis = 360, easing = FastOutSlowInEasing),
        label = "splashScale"
    )
    val alpha by animateFloatAsState(
        targetValue = if (exit) 0f else 1f,
        animationSpec = tween(durationMillis = 320),
        label = "splashAlpha"
    )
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

/**
 * Shows one of three states: a logged-in user with a non-null profile, guest mode, or neither. In
 * the last case only the back button and title appear. Opening the login screen and resetting are
 * left to the caller's callbacks.
 */
@Composable
private fun AccountScreen(
    onBack: () -> Unit,
    onShowLogin: () -> Unit,
    onGuestReset: () -> Unit
) {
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
            Text(stringResource(R.string.back_btn), color = BrandColors.primary)
        }
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.account_tab), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        // A local copy is needed because a delegated state property can't be smart-cast to
        // non-null.
        val currentUser = user
        if (isLoggedIn && currentUser != null) {
            // Accounts without an e-mail are shown by their driver code
            val accountLabel = if (currentUser.email.isBlank() && currentUser.driverCode.isNotBlank()) currentUser.driverCode else currentUser.email
            Text(accountLabel, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.logged_in),
                    color = BrandColors.success,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.width(8.dp))
                // Only the exact string "admin" counts. Any other role, including blank, gets the
                // driver badge and colours.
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
            // The scope belongs to this composable, so leaving the Account tab mid-sync cancels
            // the coroutine. Push runs before pull, as in the network callback.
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
            // Logging out also runs the reset, so no local drivers remain and the next launch asks
            // for login again.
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
            // Uses the same reset as logout but doesn't call AuthManager.logout.
            Button(
                onClick = { onGuestReset() },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) { Text(stringResource(R.string.reset_login_modes)) }
        }
    }
}

/**
 * The tabs are drawn in a fixed list, so each animateFloatAsState keeps the same call position
 * across recompositions. The selected icon eases to 1.1 scale and the others to 1.0.
 */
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
        // The top corners are clipped to 18 dp while the outer Surface supplies the 8 dp shadow.
        NavigationBar(
            containerColor = BrandColors.surface,
            modifier = Modifier.clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
        ) {
            listOf(RootTab.Drivers, RootTab.Account, RootTab.Settings).forEach { tab ->
                val selected = selectedTab == tab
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
