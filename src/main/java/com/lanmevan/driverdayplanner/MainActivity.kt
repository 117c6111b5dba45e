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
import com.lanmevan.driverdayplanner.ui.SettingsScreen
import com.lanmevan.driverdayplanner.ui.theme.DriverDayPlannerTheme
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each launch applies the chosen language to the activity context, shows a short splash overlay,
 * asks for missing runtime permissions and switches between the driver, account and settings
 * screens.
 */
class MainActivity : ComponentActivity() {

    /**
     * This runs before onCreate, so LanguageManager is initialised here on the raw base context;
     * getLocale is called only after init.
     */
    override fun attachBaseContext(newBase: Context) {
        LanguageManager.init(newBase)
        val locale = LanguageManager.getLocale()
        Locale.setDefault(locale)
        val config = newBase.resources.configuration
        config.setLocale(locale)
        // Resources are resolved from this wrapped context, so strings load in the stored language
        // rather than the system one.
        val wrapped = newBase.createConfigurationContext(config)
        super.attachBaseContext(wrapped)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize managers before setContent
        AuthManager.init(applicationContext)
        // The repositories and settings are initialised before any composable or worker below
        // reads them.
        DriverRepository.init(applicationContext)
        SettingsManager.init(applicationContext)

        // Create notification channels and sync the scheduler
        NotificationHelper.createNotificationChannels(applicationContext)
        NotificationScheduler.sync(applicationContext)
        // Schedule the link check while logged out
        if (!AuthManager.isLoggedIn.value) com.lanmevan.driverdayplanner.notifications.LinkCheckWorker.schedule(applicationContext)

        // Schedule widget updates
        com.lanmevan.driverdayplanner.widget.WidgetUpdateWorker.schedule(applicationContext)

        // This runs on the IO dispatcher, keeping the notification check off the main thread
        // during startup.
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            NotificationHelper.checkAndSendNotifications(applicationContext)
        }

        // Sync with the server when the network becomes available.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val builder = android.net.NetworkRequest.Builder()
            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Each time any internet-capable network becomes available while logged in, local changes
        // are pushed first and then server data is pulled.
        cm.registerNetworkCallback(builder.build(), object : android.net.ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                if (com.lanmevan.driverdayplanner.data.AuthManager.isLoggedIn.value) {
                    lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                        // Pushing before pulling keeps the pull from overwriting local edits that
                        // have not been uploaded yet.
                        com.lanmevan.driverdayplanner.data.DriverRepository.syncToServer()
                        com.lanmevan.driverdayplanner.data.DriverRepository.pullFromServer()
                    }
                }
            }
        })

        enableEdgeToEdge()

        // "skip_login" in this store is reset to false when the account screen's third action
        // clears the drivers.
        val statePrefs = applicationContext.getSharedPreferences("app_state", MODE_PRIVATE)

        setContent {
            val languageVersion by LanguageManager.languageChanged.collectAsState()

            // Show the language onboarding until a language has been chosen.
            var showLanguageOnboarding by remember {
                // This state sits outside key(languageVersion), so choosing a language does not
                // bring the onboarding back.
                mutableStateOf(!LanguageManager.hasLanguageOnboarded())
            }

            var showLanguageSheet by remember { mutableStateOf(false) }

            // Login state
            val isLoggedIn by AuthManager.isLoggedIn.collectAsState()

            // Applies the selected locale to the activity
            val onLanguageChange: () -> Unit = {
                LanguageManager.updateLocale(this@MainActivity)
            }

            // A change of languageVersion throws away everything remembered inside this block and
            // rebuilds it. The splash replays, the tab returns to "Drivers" and any open driver is
            // closed.
            key(languageVersion) {
                DriverDayPlannerTheme {
                    var showSplashOverlay by remember { mutableStateOf(true) }
                    var splashExitStarted by remember { mutableStateOf(false) }

                    // Fade out the splash overlay shortly after start
                    LaunchedEffect(Unit) {
                        // The overlay starts its exit at 400 ms and is removed at 600 ms, which
                        // leaves 200 ms for the fade.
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
                    // Only permissions not yet granted are added, except notifications, which are
                    // always requested on Android 13 (TIRAMISU) and above. The launcher runs only
                    // when the list is non-empty.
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
                            // Coarse location is requested together with fine, so the user can
                            // grant approximate location instead.
                            needed.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                        }
                        if (needed.isNotEmpty()) {
                            permissionLauncher.launch(needed.toTypedArray())
                        }
                    }

                    // The tab is kept as a string key, and any unknown value maps to the Drivers
                    // tab.
                    var selectedTabKey by remember { mutableStateOf("Drivers") }
                    // A non-null driver id opens the detail screen on top of whichever tab is
                    // selected.
                    var activeDriverId by remember { mutableStateOf<String?>(null) }
                    var showLogin by remember { mutableStateOf(false) }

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
                    // The bottom bar is hidden exactly while a driver's details are shown.
                    val showBottomBar = activeDriverId == null

                    Scaffold(
                        bottomBar = {
                            if (showBottomBar) {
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
                        // Screens are compared by screenOrder. Moving to a higher order slides in
                        // from the right, moving to a lower one slides in from the left, and equal
                        // orders only cross-fade.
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
                                // Equal orders apply, for example, when switching between two
                                // screens with the same position.
                                fadeIn() togetherWith fadeOut()
                            }
                        },
                        label = "screenTransition"
                    ) { screen ->
                        when (screen) {
                            is Screen.DriverList -> {
                                DriverListScreen(
                                    onDriverClick = { id -> activeDriverId = id },
                                    onLanguageChange = onLanguageChange,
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
                                AccountScreen(
                                    { selectedTabKey = "Drivers" },
                                    { showLogin = true },
                                    {
                                        // The third AccountScreen action clears all stored drivers
                                        // and resets the "skip_login" flag together.
                                        DriverRepository.clearAllDrivers()
                                        statePrefs.edit().putBoolean("skip_login", false).apply()
                                    }
                                )
                            }
                        }
                    }
                    }
                    }
                }
            }
        }
    }
}
