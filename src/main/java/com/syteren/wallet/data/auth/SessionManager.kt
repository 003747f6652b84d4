package com.syteren.wallet.data.auth

import com.syteren.wallet.data.model.MerchantUser
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.PersistentCookieJar
import com.syteren.wallet.data.remote.dto.LoginRequest
import com.syteren.wallet.data.remote.dto.TwoFactorRequest
import com.syteren.wallet.data.remote.toDomain
import com.syteren.wallet.data.remote.toFailure
import com.syteren.wallet.data.remote.toFriendlyMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the authentication lifecycle: session bootstrap, login, 2FA
 * completion, and logout. Exposes the current authentication [state].
 */
class SessionManager(
    private val api: SyteRenApi,
    private val cookieJar: PersistentCookieJar,
) {
    private val _state = MutableStateFlow<AuthState>(AuthState.Unknown)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /** Challenge token held between the password step and the OTP step. */
    private var pendingChallenge: String? = null

    /**
     * Probes the current user to see whether the stored session is still valid.
     */
    suspend fun bootstrap() {
        val user = fetchMe()
        _state.value = if (user != null) {
            AuthState.LoggedIn(user)
        } else {
            AuthState.LoggedOut
        }
    }

    /** Submit email + password. On success either logs in or requests 2FA. */
    suspend fun login(email: String, password: String): Outcome<MerchantUser> {
        val response = try {
            // Only the email is trimmed; the password is sent as typed.
            api.login(LoginRequest(email.trim(), password))
        } catch (t: Throwable) {
            return Outcome.Err(t.toFriendlyMessage())
        }
        if (!response.isSuccessful) {
            val f = response.toFailure()
            return Outcome.Err(f.message, f.code, f.httpStatus)
        }
        val body = response.body()
        // Both a true flag and a non-blank challenge are needed to count as a 2FA request;
        // otherwise the response is treated as a full login. The "twofa_required" code lets
        // callers tell this apart from a real failure, and state is left unchanged.
        if (body != null && body.twoFactorRequired && !body.challenge.isNullOrBlank()) {
            pendingChallenge = body.challenge
            return Outcome.Err("Enter your authentication code.", "twofa_required")
        }
        // Login succeeded — fetch the user to populate state.
        val user = fetchMe() ?: return Outcome.Err(
            "Signed in, but the session couldn't be loaded. Try again.",
        )
        // State changes only once the user has loaded; if that fetch fails, the previous state
        // stays.
        _state.value = AuthState.LoggedIn(user)
        return Outcome.Ok(user)
    }

    /** Complete the 2FA step with the code from the authenticator. */
    suspend fun verifyTwoFactor(code: String): Outcome<MerchantUser> {
        val challenge = pendingChallenge ?: return Outcome.Err(
            "Your sign-in challenge expired. Sign in again.",
        )
        val response = try {
            api.verifyTwoFactor(TwoFactorRequest(challenge, code.trim()))
        } catch (t: Throwable) {
            return Outcome.Err(t.toFriendlyMessage())
        }
        if (!response.isSuccessful) {
            val f = response.toFailure()
            return Outcome.Err(f.message, f.code, f.httpStatus)
        }
        // Cleared only after the server accepts the code, so a rejected code can be retried with
        // the same challenge.
        pendingChallenge = null
        val user = fetchMe() ?: return Outcome.Err("Signed in, but the session couldn't be loaded.")
        _state.value = AuthState.LoggedIn(user)
        return Outcome.Ok(user)
    }

    /** Invalidate the session server-side and locally. */
    suspend fun logout() {
        // A failed server call is ignored; local cookies and state are cleared regardless.
        runCatching { api.logout() }
        cookieJar.clear()
        _state.value = AuthState.LoggedOut
    }

    /**
     * Clears the stored session and switches to the logged-out state,
     * unless already logged out.
     */
    fun onSessionExpired() {
        // Once logged out, later calls do nothing and do not clear cookies again.
        if (_state.value is AuthState.LoggedOut) return
        cookieJar.clear()
        _state.value = AuthState.LoggedOut
    }

    /** The currently signed-in user, or null. */
    fun currentUser(): MerchantUser? = (_state.value as? AuthState.LoggedIn)?.user

    /**
     * Network errors, non-2xx responses and a missing body or user all give null, so a startup
     * network error ends in LoggedOut. A cancelled caller is cancelled, not logged out.
     */
    private suspend fun fetchMe(): MerchantUser? = try {
        val response = api.me()
        if (response.isSuccessful) response.body()?.user?.toDomain() else null
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        null
    }

    /** Authentication state. */
    sealed interface AuthState {
        /** Initial state until the session has been checked. */
        data object Unknown : AuthState
        data object LoggedOut : AuthState
        data class LoggedIn(val user: MerchantUser) : AuthState
    }
}
