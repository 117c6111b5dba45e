/*
 * Builds the login screen: three tabs (sign in, create account, driver login) above one card,
 * whose content comes from LoginScreenCardContent for the first two tabs and from the inline
 * driver column for the third. Every form value is a MutableState created here and handed as a
 * holder to LoginScreenCardContent and to the coroutine classes, which read and write it directly,
 * so no callbacks are needed to pass results back. The coroutine classes implement suspend
 * (CoroutineScope) -> Unit, so an instance can be handed to scope.launch as its block.
 * LoginCoroutine and RegisterCoroutine follow one pattern: set loading, clear error, call
 * ApiClient on Dispatchers.IO, then either apply the result or show the server's error, and clear
 * loading. Sign-up takes two steps: RegisterCoroutine stores the address and password in
 * verifyEmail and regPassword, and ResetPasswordCoroutine later sends them with the e-mailed code.
 */
package com.lanmevan.driverdayplanner.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.lanmevan.driverdayplanner.R
import com.lanmevan.driverdayplanner.data.ApiClient
import com.lanmevan.driverdayplanner.data.AuthManager
import com.lanmevan.driverdayplanner.ui.theme.BrandColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sign in, sign up and password reset by e-mail in the card that LoginScreenCardContent fills, the
 * driver log-in (code and PIN, QR token, or this device's QR for the admin) and the guest way out.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, onContinueAsGuest: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The tab index: 0 is sign in, 1 is create account and 2 is driver login.
    val selectedTab = remember { mutableStateOf(0) }
    val email = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Checked by default.
    val stayLoggedIn = remember { mutableStateOf(true) }
    val loading = remember { mutableStateOf(false) }
    // verifyEmail and regPassword are filled only after a successful sign-up request; the Resend
    // code button appears only while both are set.
    val verifyEmail = remember { mutableStateOf("") }
    val regPassword = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val privacyAccepted = remember { mutableStateOf(false) }
    // Holds "admin" or "driver", the two values offered in RegisterPanel; new accounts start as
    // "admin".
    val role = remember { mutableStateOf("admin") }
    val driverCode = remember { mutableStateOf("") }
    val driverPin = remember { mutableStateOf("") }
    // Built once and handed the holders themselves, so it sees every later value change without
    // being rebuilt.
    val loginCard = remember {
        LoginScreenCardContent(
            scope, onLoginSuccess, selectedTab, email, error, password, stayLoggedIn, loading,
            verifyEmail, regPassword, code, confirm, privacyAccepted, role
        )
    }
    // The scanned text is the driver's QR token.
    val qrLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val token = result.contents?.trim().orEmpty()
        // A cancelled scan leaves contents null, which becomes an empty string here, so nothing is
        // sent.
        if (token.isNotBlank()) scope.launch {
            loading.value = true
            error.value = ""
            val res = qrLoginRequest(token)
            if (res.optBoolean("success")) {
                // The session is stored before onLoginSuccess runs, so the next screen already
                // finds the user logged in.
                AuthManager.login(res.getString("token"), res.getJSONObject("user"))
                onLoginSuccess()
            } else {
                // optString falls back to "Login failed" when the response has no error field.
                error.value = res.optString("error", "Login failed")
            }
            loading.value = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandColors.background)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.logo), contentDescription = null, modifier = Modifier.size(72.dp))
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.app_name), color = BrandColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        // coerceIn keeps the indicator index within the three tabs even if selectedTab holds some
        // other value.
        TabRow(selectedTabIndex = selectedTab.value.coerceIn(0, 2), containerColor = BrandColors.surface) {
            listOf(R.string.sign_in_tab, R.string.create_account_tab, R.string.driver_login_tab).forEachIndexed { index, label ->
                Tab(
                    selected = selectedTab.value == index,
                    onClick = { selectedTab.value = index; error.value = "" },
                    text = { Text(stringResource(label), fontSize = 12.sp, maxLines = 1) }
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Defined here because it needs driverCode, driverPin and the QR launcher, none of which
        // LoginScreenCardContent receives.
        val driverLogin: @Composable ColumnScope.() -> Unit = {
            Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.enter_driver_code_pin), color = BrandColors.textSecondary, fontSize = 13.sp)
                // Typing in either field clears the last error.
                LoginField(driverCode.value, { driverCode.value = it; error.value = "" }, stringResource(R.string.driver_code))
                LoginField(driverPin.value, { driverPin.value = it; error.value = "" }, stringResource(R.string.driver_pin), secret = true)
                ErrorText(error.value)
                Button(
                    onClick = { scope.launch { driverPinLogin(onLoginSuccess, loading, error, driverCode, driverPin) } },
                    enabled = !loading.value && driverCode.value.isNotBlank() && driverPin.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = BrandColors.primary)
                ) { Text(stringResource(R.string.login_as_driver)) }
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.scan_qr_driver), color = BrandColors.textSecondary, fontSize = 13.sp)
                OutlinedButton(
                    onClick = {
                        qrLauncher.launch(
                            ScanOptions()
                                .setPrompt(context.getString(R.string.scan_prompt))
                                .setOrientationLocked(true)
                                .setCaptureActivity(PortraitCaptureActivity::class.java)
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.qr_login)) }
                Spacer(Modifier.height(12.dp))
                // The admin links this device to a driver account; LinkCheckWorker then logs in.
                Text(stringResource(R.string.show_qr_to_admin), color = BrandColors.textSecondary, fontSize = 13.sp)
                // The QR code holds this device's UUID, the same value LinkCheckWorker sends to
                // the server.
                Image(qrBitmap(AuthManager.getDeviceUUID()), contentDescription = null, modifier = Modifier.size(160.dp))
            }
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = BrandColors.surface),
            content = if (selectedTab.value == 2) driverLogin else loginCard.cardContent
        )
        // On the create tab, Resend code appears once a code has been sent; before that,
        // verifyEmail is blank and the link back to sign in appears instead. If verifyEmail is set
        // but regPassword is blank, neither is shown.
        if (selectedTab.value == 1 && verifyEmail.value.isNotBlank() && regPassword.value.isNotBlank()) {
            TextButton(onClick = { scope.launch { resendCode(loading, error, verifyEmail, role) } }) {
                Text("Resend code", color = BrandColors.primary)
            }
        } else if (selectedTab.value == 1 && verifyEmail.value.isBlank()) {
            TextButton(onClick = { selectedTab.value = 0 }) {
                Text(stringResource(R.string.already_have_account), color = BrandColors.primary)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.or), color = BrandColors.textSecondary)
        // Guest mode skips every request and goes straight to the caller's handler.
        OutlinedButton(onClick = onContinueAsGuest, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.continue_guest))
        }
    }
}

@Composable
private fun LoginField(value: String, onValueChange: (String) -> Unit, label: String, secret: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Email),
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    )
}

@Composable
private fun ErrorText(error: String) {
    // Draws nothing for a blank error, so no space is kept for it.
    if (error.isNotBlank()) Text(error, color = BrandColors.danger, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
}

@Composable
private fun CheckRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(label, fontSize = 13.sp)
    }
}

@Composable
private fun SubmitButton(label: String, loading: Boolean, onClick: () -> Unit) {
    // Disabled while a request runs, which prevents a second submit.
    Button(
        onClick = onClick,
        enabled = !loading,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = BrandColors.primary)
    ) { Text(label) }
}

/**
 * Draws the sign-in form from plain values and callbacks; it holds no state, and the caller owns
 * every value.
 */
@Composable
internal fun LoginPanel(
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    stayLoggedIn: Boolean,
    onStayLoggedInChange: (Boolean) -> Unit,
    error: String,
    loading: Boolean,
    onLogin: () -> Unit,
    onForgotPassword: () -> Unit
) {
    LoginField(email, onEmailChange, "Email")
    LoginField(password, onPasswordChange, "Password", secret = true)
    CheckRow(stayLoggedIn, onStayLoggedInChange, "Stay logged in")
    ErrorText(error)
    SubmitButton(stringResource(R.string.login), loading, onLogin)
    // Disabled while a request runs, like the submit button.
    TextButton(onClick = onForgotPassword, enabled = !loading) { Text("Forgot password?", color = BrandColors.primary) }
}

/**
 * Draws the sign-up form from plain values and callbacks: a role choice, e-mail, password twice
 * and the privacy checkbox.
 */
@Composable
internal fun RegisterPanel(
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    confirm: String,
    onConfirmChange: (String) -> Unit,
    privacyAccepted: Boolean,
    onPrivacyChange: (Boolean) -> Unit,
    role: String,
    onRoleChange: (String) -> Unit,
    error: String,
    loading: Boolean,
    onSubmit: () -> Unit
) {
    // Each pair gives the role value sent to the server and the two texts that describe it.
    listOf(
        Triple("admin", R.string.i_manage_drivers, R.string.role_admin_desc),
        Triple("driver", R.string.i_am_driver, R.string.role_driver_desc)
    ).forEach { (value, title, desc) ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clickable { onRoleChange(value) }
        ) {
            RadioButton(selected = role == value, onClick = { onRoleChange(value) })
            Column {
                Text(stringResource(title), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Text(stringResource(desc), color = BrandColors.textSecondary, fontSize = 12.sp)
            }
        }
    }
    LoginField(email, onEmailChange, "Email")
    LoginField(password, onPasswordChange, "Password", secret = true)
    LoginField(confirm, onConfirmChange, "Confirm password", secret = true)
    CheckRow(privacyAccepted, onPrivacyChange, "I accept the privacy policy")
    ErrorText(error)
    SubmitButton(stringResource(R.string.create_account_tab), loading, onSubmit)
}

/**
 * Draws the code form used after a code has been e-mailed; the caller owns every value.
 */
@Composable
internal fun ResetPanel(
    code: String,
    onCodeChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    error: String,
    loading: Boolean,
    onSubmit: () -> Unit,
    onBack: () -> Unit
) {
    Text("Enter the code we e-mailed you", color = BrandColors.textSecondary, fontSize = 13.sp)
    LoginField(code, onCodeChange, "Code")
    LoginField(password, onPasswordChange, "New password", secret = true)
    ErrorText(error)
    // The submit button reuses the login label.
    SubmitButton(stringResource(R.string.login), loading, onSubmit)
    TextButton(onClick = onBack, enabled = !loading) { Text(stringResource(R.string.back_btn), color = BrandColors.primary) }
}

/**
 * Signs in with e-mail and password and writes its outcome into the shared holders.
 */
internal class LoginCoroutine(
    private val onLoginSuccess: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        error.value = ""
        // Only the network call moves to Dispatchers.IO; the state writes after it happen on the
        // caller's dispatcher. The e-mail is trimmed, but the password is sent exactly as typed.
        val res = withContext(Dispatchers.IO) { ApiClient.loginPassword(email.value.trim(), password.value) }
        if (res.optBoolean("success")) {
            AuthManager.login(res.getString("token"), res.getJSONObject("user"))
            // The token is stored before onLoginSuccess runs.
            onLoginSuccess()
        } else {
            error.value = res.optString("error", "Login failed")
        }
        // Reset on both the success and the failure path.
        loading.value = false
    }
}

/**
 * Passes its holders to sendVerificationEmail, which decides how they change.
 */
internal class SendResetCodeCoroutine(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val email: MutableState<String>,
    private val verifyEmail: MutableState<String>,
    private val regPassword: MutableState<String>,
    private val selectedTab: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        sendVerificationEmail(loading, error, email, verifyEmail, regPassword, selectedTab)
}

/** Sign-up: e-mails a code to the address and keeps the chosen password for the code form. */
internal class RegisterCoroutine(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val email: MutableState<String>,
    private val role: MutableState<String>,
    private val verifyEmail: MutableState<String>,
    private val password: MutableState<String>,
    private val regPassword: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The password is not sent at this step; it is only kept in regPassword for the code form.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        error.value = ""
        val address = email.value.trim()
        // The text before the first @ becomes the name; an input without @ is used whole, and an
        // empty prefix gives "User".
        val name = address.substringBefore("@").ifBlank { "User" }
        val res = withContext(Dispatchers.IO) { ApiClient.register(name, address, role.value) }
        if (res.optBoolean("success")) {
            // Both holders change only on success, which is what makes the Resend code button and
            // the code form's sign-up path appear.
            verifyEmail.value = address
            regPassword.value = password.value
        } else {
            error.value = res.optString("error", "Registration failed")
        }
        loading.value = false
    }
}

/** The code form's submit: a sign-up keeps its chosen password in regPassword, a reset has none. */
internal class ResetPasswordCoroutine(
    private val onLoginSuccess: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val verifyEmail: MutableState<String>,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
    private val regPassword: MutableState<String>,
    private val role: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A blank regPassword means no sign-up is pending, so the code completes a password reset.
        if (regPassword.value.isBlank()) {
            resetPassword(onLoginSuccess, loading, error, verifyEmail, code, password, regPassword)
        } else {
            // For a sign-up, the password kept from the first step is the one set, together with
            // the chosen role, rather than the code form's password field.
            setPasswordLogin(onLoginSuccess, loading, error, verifyEmail, code, regPassword, role)
        }
    }
}

/**
 * Trims the address and calls ApiClient directly, without switching dispatcher, so the caller
 * decides which thread the request runs on.
 */
internal suspend fun requestEmailCode(email: String): JSONObject = ApiClient.requestReset(email.trim())
