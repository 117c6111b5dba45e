/*
 * Builds the body of the login card as a composable lambda that shows one of three forms: sign-in,
 * registration, or the code-and-new-password form. The caller owns every MutableState holder and
 * the scope, and this class keeps only references to them. Which form appears depends on
 * selectedTabState and on whether verifyEmailState is blank. Each field edit writes its holder and
 * clears errorState. Each submit does its local checks, then launches a coroutine block on the
 * scope, handing it the same holders so it can report loading, errors and results back into this
 * UI.
 */
package com.lanmevan.driverdayplanner.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * passwordState is shared by all three forms and emailState by sign-in and registration, so text
 * typed on one tab is still there on the other.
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
) {

    /**
     * The holders' values are read inside the composition, so Compose records those reads and
     * recomposes the card whenever any of them changes.
     */
    val cardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = {
                if (selectedTabState.value == 0) {
                    // Arguments are positional, so their order must match LoginPanel's parameter
                    // list; the last two lambdas are the sign-in action and the reset-code action.
                    LoginPanel(
                        emailState.value,
                        { email ->
                            emailState.value = email
                            // Clearing the error on every keystroke removes a stale message as
                            // soon as the user starts correcting the field.
                            errorState.value = ""
                        },
                        passwordState.value,
                        { password ->
                            passwordState.value = password
                            // Same reset as for the email field, so either edit dismisses the
                            // current error.
                            errorState.value = ""
                        },
                        stayLoggedInState.value,
                        { stayLoggedIn ->
                            stayLoggedInState.value = stayLoggedIn
                        },
                        errorState.value,
                        loadingState.value,
                        {
                            // Sign-in runs no local checks; email and password go to
                            // LoginCoroutine exactly as typed.
                            scope.launch(
                                block = LoginCoroutine(
                                    onLoginSuccess,
                                    loadingState,
                                    errorState,
                                    emailState,
                                    passwordState
                                )
                            )
                        },
                        {
                            // The value is read at click time, not at composition time.
                            val email = emailState.value
                            // isBlank treats whitespace-only input as empty, so an email of "  "
                            // is rejected here without launching anything.
                            if (email.isBlank()) {
                                errorState.value = "Enter your email first"
                                // The labeled return leaves only this click lambda; the
                                // composition is unaffected.
                                return@LoginPanel
                            }
                            // The coroutine receives verifyEmailState, regPasswordState and
                            // selectedTabState, the holders that decide which form the card shows
                            // next.
                            scope.launch(
                                block = SendResetCodeCoroutine(
                                    loadingState,
                                    errorState,
                                    emailState,
                                    verifyEmailState,
                                    regPasswordState,
                                    selectedTabState
                                )
                            )
                        }
                    )
                } else {
                    // The register tab shows the code-and-new-password form once a code has been
                    // sent to verifyEmailState, by sign-up (which also sets regPasswordState) or by
                    // a password reset (which clears it); clearing the address returns it to the
                    // registration form.
                    if (verifyEmailState.value.isBlank()) {
                        // Registration stays on this form until the registration coroutine sets
                        // verifyEmailState.
                        RegisterPanel(
                            emailState.value,
                            { email ->
                                emailState.value = email
                                // Registration fields follow the same rule: each edit stores the
                                // value and clears any error.
                                errorState.value = ""
                            },
                            passwordState.value,
                            { password ->
                                passwordState.value = password
                                errorState.value = ""
                            },
                            confirmState.value,
                            { confirm ->
                                confirmState.value = confirm
                                // Editing the confirmation also clears a "Passwords do not match"
                                // message before the user resubmits.
                                errorState.value = ""
                            },
                            privacyAcceptedState.value,
                            { accepted ->
                                privacyAcceptedState.value = accepted
                            },
                            roleState.value,
                            { role ->
                                roleState.value = role
                            },
                            errorState.value,
                            loadingState.value,
                            {
                                // Privacy acceptance is checked first. For example, with the box
                                // unchecked and a 4-character password, the user sees "Accept the
                                // privacy policy", not the length message.
                                if (!privacyAcceptedState.value) {
                                    errorState.value = "Accept the privacy policy"
                                    // Returning here leaves loadingState untouched, because
                                    // nothing was launched.
                                    return@RegisterPanel
                                }
                                // length counts characters. "abc12" (5) fails and "abc123" (6)
                                // passes; the match check runs only after the length passes.
                                if (passwordState.value.length < 6) {
                                    errorState.value = "Password min 6 chars"
                                } else if (passwordState.value != confirmState.value) {
                                    // The comparison is exact and case-sensitive, with no
                                    // trimming, so a trailing space makes the two fields differ.
                                    errorState.value = "Passwords do not match"
                                } else {
                                    // The registration coroutine is launched only when all three
                                    // checks pass. It gets both passwordState and
                                    // regPasswordState, plus verifyEmailState, which it sets to
                                    // switch this tab to the code form.
                                    scope.launch(
                                        block = RegisterCoroutine(
                                            loadingState,
                                            errorState,
                                            emailState,
                                            roleState,
                                            verifyEmailState,
                                            passwordState,
                                            regPasswordState
                                        )
                                    )
                                }
                            }
                        )
                    } else {
                        // Reached only when verifyEmailState holds text, so the submit coroutine
                        // can rely on the email to verify being present.
                        ResetPanel(
                            code = codeState.value,
                            onCodeChange = { code ->
                                codeState.value = code
                                errorState.value = ""
                            },
                            password = passwordState.value,
                            onPasswordChange = { password ->
                                passwordState.value = password
                                errorState.value = ""
                            },
                            error = errorState.value,
                            loading = loadingState.value,
                            onSubmit = {
                                if (passwordState.value.length < 6) {
                                    // This is the same 6-character minimum as registration,
                                    // applied to the new password. The code field has no local
                                    // check, so an empty code still launches the coroutine.
                                    errorState.value = "Password min 6 chars"
                                    // An early return keeps codeState and the rest untouched, so
                                    // the user can fix the password without retyping the code.
                                    return@ResetPanel
                                }
                                scope.launch(
                                    block = ResetPasswordCoroutine(
                                        onLoginSuccess,
                                        loadingState,
                                        errorState,
                                        verifyEmailState,
                                        codeState,
                                        passwordState,
                                        regPasswordState,
                                        roleState
                                    )
                                )
                            },
                            onBack = {
                                verifyEmailState.value = ""
                                regPasswordState.value = ""
                                passwordState.value = ""
                                codeState.value = ""
                            }
                        )
                    }
                }
            }
        )
    }
}
