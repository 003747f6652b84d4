/*
 * Drives the login screen. login checks the input, then asks the session manager to sign in, and
 * verifyTwoFactor finishes a sign-in that came back with the two-factor error code. Both publish
 * progress through one state flow. On success they set the shared environment from the returned
 * dashboard environment and reset the state.
 */
package com.syteren.wallet.ui.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.auth.SessionManager
import com.syteren.wallet.data.remote.Outcome

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Owns login + two-factor state, backed by [ServiceLocator.sessionManager]. */
class LoginViewModel : ViewModel() {

    private val session: SessionManager = ServiceLocator.sessionManager

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    fun login(email: String, password: String) {
        // Blank input fails here with no network call, and the whole state is replaced, which
        // clears any earlier two-factor flag.
        if (email.isBlank() || password.isBlank()) {
            _state.value = LoginUiState(error = "Enter your email and password.")
            return
        }
        viewModelScope.launch {
            // The state is replaced outright, so an earlier error or two-factor flag is cleared
            // while the request runs.
            _state.value = LoginUiState(loading = true)
            when (val r = session.login(email, password)) {
                is Outcome.Ok -> {
                    ServiceLocator.environment.value = r.data.dashboardEnv
                    _state.value = LoginUiState()
                }
                is Outcome.Err -> {
                    // A two-factor challenge is not shown as an error.
                    val twofa = r.code == "twofa_required"
                    _state.value = LoginUiState(
                        loading = false,
                        error = if (twofa) null else r.message,
                        twoFactorRequired = twofa,
                    )
                }
            }
        }
    }

    fun verifyTwoFactor(code: String) {
        // A blank code is ignored and the state does not change.
        if (code.isBlank()) return
        viewModelScope.launch {
            // copy keeps twoFactorRequired true, so a wrong code leaves the user on the code step
            // with the error shown.
            _state.value = _state.value.copy(loading = true, error = null)
            when (val r = session.verifyTwoFactor(code)) {
                is Outcome.Ok -> {
                    ServiceLocator.environment.value = r.data.dashboardEnv
                    _state.value = LoginUiState()
                }
                is Outcome.Err -> _state.value = _state.value.copy(loading = false, error = r.message)
            }
        }
    }
}
