/*
 * Builds the settings screen as one scrolling column of titled card sections: notification
 * switches, a language button, export and import of driver data through the system document
 * pickers, and static about text with an outbound link. Switch states come from SettingsManager
 * flows collected as Compose state, so a tap stores the new value and the recomposition that
 * follows shows it. File transfers and the link error run in coroutines from the screen's scope
 * and end in a snackbar from the host drawn over the column. LanguageSelectorSheet is shown here
 * while showLanguageSheet is true, and it and LanguageOnboardingDialog are public composables.
 */
package com.lanmevan.driverdayplanner.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevan.driverdayplanner.R
import com.lanmevan.driverdayplanner.data.DriverRepository
import com.lanmevan.driverdayplanner.data.LanguageManager
import com.lanmevan.driverdayplanner.data.SettingsManager
import com.lanmevan.driverdayplanner.notifications.NotificationScheduler
import com.lanmevan.driverdayplanner.ui.theme.BrandColors
import kotlinx.coroutines.launch

/**
 * Notification switches, language, export and import of the drivers, and information about the
 * app and the 90/180 rule.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onLanguageChange: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // True on screens narrower than 390 dp, such as a 360 dp phone, false on a 411 dp one; its
    // only use here is being handed to OfficialSourceRow.
    val compactWidth = LocalConfiguration.current.screenWidthDp < 390
    // Held with remember, not rememberSaveable, so an open sheet survives recomposition but not a
    // configuration change such as rotation.
    var showLanguageSheet by remember { mutableStateOf(false) }
    // Each collectAsState subscribes to a SettingsManager flow; a setter call in a switch callback
    // below emits a new value and recomposes the matching switch.
    val notificationsEnabled by SettingsManager.notificationsEnabled.collectAsState()
    val notifyWarning by SettingsManager.notifyWarning.collectAsState()
    val notifyCritical by SettingsManager.notifyCritical.collectAsState()
    val notifyDaily by SettingsManager.notifyDaily.collectAsState()
    val notifyEntry by SettingsManager.notifyEntry.collectAsState()
    // Read directly on each recomposition of this screen, whereas LanguageSelectorSheet collects
    // LanguageManager.currentLanguage as a flow.
    val currentLanguage = LanguageManager.findCurrentLanguage()

    // The system's file pickers: export writes the JSON to the created document, import reads the
    // picked one.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch {
            // A null uri, as when the user cancels the picker, skips the write and shows no
            // snackbar. Inside runCatching, a null stream fails the !! and any I/O error throws,
            // and either just makes exported false; use closes the stream even when the write
            // throws.
            val exported = runCatching {
                // String.toByteArray defaults to UTF-8, matching the UTF-8 decode in the import
                // path below.
                context.contentResolver.openOutputStream(uri)!!.use { it.write(DriverRepository.exportDataJson().toByteArray()) }
            }.isSuccess
            showExportResultSnackbar(snackbarHostState, context, exported)
        }
    }
    // The MIME types offered are not fixed here but passed in at launch by the import row.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // The read is caught and turned into null by getOrNull, and ?: false maps that null to
            // false; when the read succeeds, importDataJson's own Boolean becomes the result.
            val imported = runCatching {
                context.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
            }.getOrNull()?.let { DriverRepository.importDataJson(it) } ?: false
            showImportResultSnackbar(snackbarHostState, context, imported)
        }
    }

    // The Box stacks two children: the scrolling column that fills it, and the snackbar host
    // declared after it, so the host is drawn on top.
    Box(Modifier.fillMaxSize().background(BrandColors.background)) {
        // Modifier order matters: statusBarsPadding comes before verticalScroll so the inset stays
        // fixed outside the scrolling area, and padding comes after it so the 16 dp margin scrolls
        // with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.back_btn), color = BrandColors.primary) }
            Text(stringResource(R.string.settings_intro_title), color = BrandColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.settings_intro_text), color = BrandColors.textSecondary, fontSize = 13.sp)

            // SettingsSection takes a ColumnScope lambda, so these rows are laid out inside its
            // card column.
            SettingsSection(stringResource(R.string.notifications), stringResource(R.string.settings_notifications_helper)) {
                // The master switch is the only one of the five that calls
                // NotificationScheduler.sync; the setter runs first, then sync with the context.
                SwitchRow(stringResource(R.string.enable_notifications), stringResource(R.string.notification_desc), notificationsEnabled) {
                    SettingsManager.setNotificationsEnabled(it)
                    NotificationScheduler.sync(context)
                }
                // The four per-type switches only store their flag and call nothing else.
                SwitchRow(stringResource(R.string.notify_warning), stringResource(R.string.notify_warning_desc), notifyWarning) {
                    SettingsManager.setNotifyWarning(it)
                }
                SwitchRow(stringResource(R.string.notify_critical), stringResource(R.string.notify_critical_desc), notifyCritical) {
                    SettingsManager.setNotifyCritical(it)
                }
                SwitchRow(stringResource(R.string.notify_daily), stringResource(R.string.notify_daily_desc), notifyDaily) {
                    SettingsManager.setNotifyDaily(it)
                }
                SwitchRow(stringResource(R.string.notify_entry_reminder), stringResource(R.string.notify_entry_desc), notifyEntry) {
                    SettingsManager.setNotifyEntry(it)
                }
                Text(stringResource(R.string.notif_why_title), color = BrandColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.notif_why_desc), color = BrandColors.textSecondary, fontSize = 12.sp)
            }

            SettingsSection(stringResource(R.string.language), stringResource(R.string.settings_language_helper)) {
                // Only flips showLanguageSheet; the sheet itself is composed at the end of this
                // function, outside the Box.
                OutlinedButton(onClick = { showLanguageSheet = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("${currentLanguage.flag}  ${currentLanguage.nativeName} · ${stringResource(R.string.select_language)}")
                }
            }

            SettingsSection(stringResource(R.string.data_transfer), stringResource(R.string.data_transfer_helper)) {
                ActionRow(stringResource(R.string.export_data), stringResource(R.string.export_data_desc)) {
                    // This is the suggested file name for the create-document picker, which lets
                    // the user rename it.
                    exportLauncher.launch("driverdayplanner.json")
                }
                ActionRow(stringResource(R.string.import_data), stringResource(R.string.import_data_desc)) {
                    // The picker accepts JSON and plain text files alike.
                    importLauncher.launch(arrayOf("application/json", "text/plain"))
                }
            }

            SettingsSection(stringResource(R.string.about), stringResource(R.string.settings_about_helper)) {
                Text(stringResource(R.string.app_description), color = BrandColors.textPrimary, fontSize = 13.sp)
                Text("${stringResource(R.string.version)} ${stringResource(R.string.app_version)}", color = BrandColors.textSecondary, fontSize = 12.sp)
                Text(stringResource(R.string.developed_by), color = BrandColors.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.how_it_works), color = BrandColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.tips_content), color = BrandColors.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.disclaimer_title), color = BrandColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.disclaimer_text), color = BrandColors.textSecondary, fontSize = 12.sp)
                Text(stringResource(R.string.independent_app_notice), color = BrandColors.textSecondary, fontSize = 12.sp)
                // The whole Box around OfficialSourceRow is the click target. ACTION_VIEW on the
                // parsed URL opens it in another app, and any exception from startActivity, such
                // as no app able to handle it, is caught and reported by a snackbar instead of
                // crashing.
                Box(Modifier.clickable {
                    val url = context.getString(R.string.official_source_url)
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        // The click handler is not a coroutine, so the snackbar helper is started
                        // in scope.launch, as the transfer results are.
                        scope.launch { showOpenLinkErrorSnackbar(snackbarHostState, context) }
                    }
                }) {
                    OfficialSourceRow(compactWidth)
                }
            }
            // Space at the end of the scroll content.
            Spacer(Modifier.height(24.dp))
        }
        // navigationBarsPadding lifts the snackbar above the system navigation bar at the bottom
        // edge.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }

    // ModalBottomSheet draws in its own window, so placing it outside the Box does not affect
    // layout. onDismiss clears the flag, and the sheet also calls it after a choice.
    if (showLanguageSheet) {
        LanguageSelectorSheet(onDismiss = { showLanguageSheet = false }, onLanguageChanged = onLanguageChange)
    }
}

/**
 * Draws one section: a 16 dp gap, a bold title and a helper line, then a full-width rounded card
 * whose 12 dp padded column hosts the caller's content. The leading gap also separates the first
 * section from the intro text above it.
 */
@Composable
private fun SettingsSection(title: String, helper: String, content: @Composable ColumnScope.() -> Unit) {
    Spacer(Modifier.height(16.dp))
    Text(title, color = BrandColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Text(helper, color = BrandColors.textSecondary, fontSize = 12.sp)
    Spacer(Modifier.height(8.dp))
    Surface(shape = RoundedCornerShape(14.dp), color = BrandColors.surface, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), content = content)
    }
}

/**
 * The text column takes the width the Switch leaves over through weight(1f), so a long description
 * wraps instead of pushing the switch off the row. The switch shows the checked value it is given
 * and only reports taps through onChange, so it moves only when the caller stores the new value
 * and recomposes.
 */
@Composable
private fun SwitchRow(title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = BrandColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(desc, color = BrandColors.textSecondary, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * clickable comes before padding, so the touch area and ripple include the 8 dp vertical padding,
 * and the whole row, title and description together, triggers onClick.
 */
@Composable
private fun ActionRow(title: String, desc: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        Text(title, color = BrandColors.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(desc, color = BrandColors.textSecondary, fontSize = 12.sp)
    }
}

/**
 * The supported languages with flag and native name, the current one marked; choosing one stores
 * it, hands the change on and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguageSelectorSheet(onDismiss: () -> Unit, onLanguageChanged: () -> Unit) {
    // The collected value is compared with each language's code, so the flow holds language codes,
    // not language objects.
    val current by LanguageManager.currentLanguage.collectAsState()
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = BrandColors.surface) {
        Text(
            stringResource(R.string.select_language),
            color = BrandColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 24.dp)
        )
        // navigationBarsPadding and the 16 dp bottom padding keep the last row clear of the system
        // navigation bar.
        LazyColumn(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 16.dp)) {
            items(LanguageManager.supportedLanguages) { language ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The order is to store the code, tell the caller, then close the
                            // sheet. Choosing the already current language still runs all three
                            // steps.
                            LanguageManager.setLanguage(language.code)
                            onLanguageChanged()
                            onDismiss()
                        }
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(language.flag, fontSize = 20.sp)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(language.nativeName, color = BrandColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text(language.name, color = BrandColors.textSecondary, fontSize = 12.sp)
                    }
                    // The check mark goes on each row whose code equals the collected current
                    // value.
                    if (language.code == current) {
                        Icon(Icons.Default.Check, contentDescription = null, tint = BrandColors.primary)
                    }
                }
            }
        }
    }
}

/**
 * First launch: asks for a language until one is chosen or the shown one is kept.
 */
@Composable
fun LanguageOnboardingDialog(onKeep: () -> Unit, onChoose: () -> Unit, onDismiss: () -> Unit) {
    // The language is read once per composition. The confirm button, labelled with that language,
    // calls onKeep, and the dismiss button calls onChoose. onDismiss runs only on a tap outside
    // the dialog or a back press, so whether the dialog shows again is left to the caller.
    val language = LanguageManager.findCurrentLanguage()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.choose_language_title)) },
        text = { Text("${language.flag}  ${language.nativeName}\n\n${stringResource(R.string.language_onboard_msg)}") },
        confirmButton = {
            TextButton(onClick = onKeep) { Text("${language.flag} ${language.nativeName}") }
        },
        dismissButton = {
            TextButton(onClick = onChoose) { Text(stringResource(R.string.choose_language_btn)) }
        }
    )
}
