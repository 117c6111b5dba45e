package com.lanmevan.driverdayplanner.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds every piece of screen state so that the three panels and the coroutines they start read
 * and write the same values; the email and password typed on one panel carry over to the others.
 */
internal class LoginScreenCardContent(
    private val scope: CoroutineScope,
    private val onLoginSuccess: () -> Unit,
    private val selectedTabState: MutableState<Int>,
    private val emailState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val stayLoggedInState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val verifyEmailState: MutableState<String>,
    private val regPasswordState: MutableState<String>,
    private val codeState: MutableState<String>,
    private val confirmState: MutableState<String>,
    private val privacyAcceptedState: MutableState<Boolean>,
    private val roleState: MutableState<String>
) : (ColumnScope, Composer, Int) -> Unit {

    /**
     * Picks one of three panels from shared state: selectedTabState 0 shows the login form, any
     * other value shows registration or, once a verification email and pending password are set,
     * the code-entry form.
     */
    private val cardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = {
                if (this@LoginScreenCardContent.selectedTabState.value == 0) {
                    LoginPanel(
                        this@LoginScreenCardContent.emailState.value,
                        { email ->
                            this@LoginScreenCardContent.emailState.value = email
                            // Any edit clears the previous error so a stale message is never shown
                            // against new input.
                            this@LoginScreenCardContent.errorState.value = ""
                        },
                        this@LoginScreenCardContent.passwordState.value,
                        { password ->
                            this@LoginScreenCardContent.passwordState.value = password
                            // Clears the error on each keystroke, for the same reason as the email
                            // field.
                            this@LoginScreenCardContent.errorState.value = ""
                        },
                        this@LoginScreenCardContent.stayLoggedInState.value,
                        { stayLoggedIn ->
                            this@LoginScreenCardContent.stayLoggedInState.value = stayLoggedIn
                        },
                        this@LoginScreenCardContent.errorState.value,
                        this@LoginScreenCardContent.loadingState.value,
                        {
                            // Each tap starts a new coroutine; the LoginPanel receives the loading
                            // value and can use it to ignore repeated taps.
                            this@LoginScreenCardContent.scope.launch(
                                block = LoginCoroutine(
                                    this@LoginScreenCardContent.onLoginSuccess,
                                    this@LoginScreenCardContent.loadingState,
                                    this@LoginScreenCardContent.errorState,
                                    this@LoginScreenCardContent.emailState,
                                    this@LoginScreenCardContent.passwordState
                                )
                            )
                        },
                        {
                            val email = this@LoginScreenCardContent.emailState.value
                            // A blank email stops the reset request here, so no coroutine starts
                            // and the loading state is left unchanged.
                            if (email.isBlank()) {
                                this@LoginScreenCardContent.errorState.value = "Enter your email first"
                                // Returns from this callback only; the panel stays on screen
                                // showing the error.
                                return@LoginPanel
                            }
                            // The coroutine is given selectedTabState and regPasswordState, so the
                            // login tab can switch to the code-entry form without a separate
                            // registration.
                            this@LoginScreenCardContent.scope.launch(
                                block = SendResetCodeCoroutine(
                                    this@LoginScreenCardContent.loadingState,
                                    this@LoginScreenCardContent.errorState,
                                    this@LoginScreenCardContent.emailState,
                                    this@LoginScreenCardContent.verifyEmailState,
                                    this@LoginScreenCardContent.regPasswordState,
                                    this@LoginScreenCardContent.selectedTabState
                                )
                            )
                        }
                    )
                } else {
                    // The register tab shows the code-and-new-password form once a code has been
                    // sent to verifyEmailState, by sign-up (which also sets regPasswordState) or by
                    // a password reset (which clears it); clearing the address returns it to the
                    // registration form.
                    if (this@LoginScreenCardContent.verifyEmailState.value.isBlank()) {
                        // Registration stays on this form until the registration coroutine sets
                        // verifyEmailState.
                        RegisterPanel(
                            this@LoginScreenCardContent.emailState.value,
                            { email ->
                                this@LoginScreenCardContent.emailState.value = email
                                // Edits on the registration form clear the shared error, which the
                                // login form also shows.
                                this@LoginScreenCardContent.errorState.value = ""
                            },
                            this@LoginScreenCardContent.passwordState.value,
                            { password ->
                                this@LoginScreenCardContent.passwordState.value = password
                                // Password edits here write the same passwordState used by the
                                // login form.
                                this@LoginScreenCardContent.errorState.value = ""
                            },
                            this@LoginScreenCardContent.confirmState.value,
                            { confirm ->
                                this@LoginScreenCardContent.confirmState.value = confirm
                                // Clears the error so an earlier mismatch message is gone once the
                                // confirmation is retyped.
                                this@LoginScreenCardContent.errorState.value = ""
                            },
                            this@LoginScreenCardContent.privacyAcceptedState.value,
                            { accepted ->
                                this@LoginScreenCardContent.privacyAcceptedState.value = accepted
                            },
                            this@LoginScreenCardContent.roleState.value,
                            { role ->
                                this@LoginScreenCardContent.roleState.value = role
                            },
                            this@LoginScreenCardContent.errorState.value,
                            this@LoginScreenCardContent.loadingState.value,
                            {
                                // The privacy check runs before the password checks, so an
                                // unaccepted policy is the error shown even when the password is
                                // also too short.
                                if (!this@LoginScreenCardContent.privacyAcceptedState.value) {
                                    this@LoginScreenCardContent.errorState.value = "Accept the privacy policy"
                                    return@RegisterPanel
                                }
                                // A 6-character password passes and a 5-character one is rejected;
                                // the match with the confirmation is checked only after the length
                                // passes.
                                if (this@LoginScreenCardContent.passwordState.value.length < 6) {
                                    this@LoginScreenCardContent.errorState.value = "Password min 6 chars"
                                } else if (this@LoginScreenCardContent.passwordState.value != this@LoginScreenCardContent.confirmState.value) {
                                    this@LoginScreenCardContent.errorState.value = "Passwords do not match"
                                } else {
                                    // Only reached when the policy is accepted, the password has
                                    // at least 6 characters and it matches the confirmation.
                                    this@LoginScreenCardContent.scope.launch(
                                        block = RegisterCoroutine(
                                            this@LoginScreenCardContent.loadingState,
                                            this@LoginScreenCardContent.errorState,
                                            this@LoginScreenCardContent.emailState,
                                            this@LoginScreenCardContent.roleState,
                                            this@LoginScreenCardContent.verifyEmailState,
                                            this@LoginScreenCardContent.passwordState,
                                            this@LoginScreenCardContent.regPasswordState
                                        )
                                    )
                                }
                            }
                        )
                    } else {
                        // Reached only when verifyEmailState holds text, so the submit coroutine
                        // can rely on the email to verify being present.
                        ResetPanel(
                            code = this@LoginScreenCardContent.codeState.value,
                            onCodeChange = { code ->
                                this@LoginScreenCardContent.codeState.value = code
                                this@LoginScreenCardContent.errorState.value = ""
                            },
                            password = this@LoginScreenCardContent.passwordState.value,
                            onPasswordChange = { password ->
                                this@LoginScreenCardContent.passwordState.value = password
                                this@LoginScreenCardContent.errorState.value = ""
                            },
                            error = this@LoginScreenCardContent.errorState.value,
                            loading = this@LoginScreenCardContent.loadingState.value,
                            onSubmit = {
                                if (this@LoginScreenCardContent.passwordState.value.length < 6) {
                                    // Registration enforces the same 6-character minimum, so a
                                    // password set here meets the same rule.
                                    this@LoginScreenCardContent.errorState.value = "Password min 6 chars"
                                    // Returns from the submit callback only, keeping the code and
                                    // password the user entered.
                                    return@ResetPanel
                                }
                                this@LoginScreenCardContent.scope.launch(
                                    block = ResetPasswordCoroutine(
                                        this@LoginScreenCardContent.onLoginSuccess,
                                        this@LoginScreenCardContent.loadingState,
                                        this@LoginScreenCardContent.errorState,
                                        this@LoginScreenCardContent.verifyEmailState,
                                        this@LoginScreenCardContent.codeState,
                                        this@LoginScreenCardContent.passwordState,
                                        this@LoginScreenCardContent.regPasswordState,
                                        this@LoginScreenCardContent.roleState
                                    )
                                )
                            },
                            onBack = {
                                this@LoginScreenCardContent.verifyEmailState.value = ""
                                this@LoginScreenCardContent.regPasswordState.value = ""
                                this@LoginScreenCardContent.passwordState.value = ""
                                this@LoginScreenCardContent.codeState.value = ""
                            }
                        )
                    }
                }
            }
        )
    }

    // A composable lambda with a ColumnScope receiver is compiled to a (ColumnScope, Composer, Int) function,
    // so the call is forwarded to it unchanged. The cast is an erased one: a checked cast to a
    // function type throws at run time on a composable lambda.
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    override operator fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        uncheckedCast<(ColumnScope, Composer, Int) -> Unit>(cardContent).invoke(columnScope, composer, changed)
    }
}

@Suppress("UNCHECKED_CAST")
private fun <T> uncheckedCast(value: Any): T = value as T
