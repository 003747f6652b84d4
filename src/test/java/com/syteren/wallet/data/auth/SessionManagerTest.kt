/*
 * Tests SessionManager against the test backend: sign-in, a wrong password, logout, and restoring
 * a session on a new instance. appStart builds fresh instances over the same SecureStore-backed
 * cookie jar, so a restart sees what an earlier instance stored. sessions is the app's shared
 * instance.
 */
package com.syteren.wallet.data.auth

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.auth.SessionManager.AuthState
import com.syteren.wallet.data.local.SecureStore
import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.PersistentCookieJar
import com.syteren.wallet.data.remote.SyteRenClient
import com.syteren.wallet.signIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class SessionManagerTest {
    private val sessions = ServiceLocator.sessionManager

    /** A SessionManager wired as ServiceLocator.init wires it, as on a fresh app start. */
    private fun appStart(): SessionManager {
        val jar = PersistentCookieJar(SecureStore(ApplicationProvider.getApplicationContext<Application>()))
        // lateinit breaks the cycle between the client, whose expiry callback needs the manager,
        // and the manager, which needs the client. The callback must not fire before also assigns
        // the manager.
        lateinit var manager: SessionManager
        val api = SyteRenClient.create(System.getProperty("syteren.base_url")!!, jar) { manager.onSessionExpired() }
        return SessionManager(api, jar).also { manager = it }
    }

    @Test
    fun sessionIsRestoredOnStartFromTheEncryptedStore() = runBlocking<Unit> {
        appStart().login("owner@kape.test", "wallet123")
        val restarted = appStart().apply { bootstrap() }
        assertEquals("owner@kape.test", (restarted.state.value as AuthState.LoggedIn).user.email)
        restarted.logout()
        // A fresh instance after logout bootstraps to LoggedOut, which shows that logout removed
        // the stored session and not only the in-memory state.
        assertEquals(AuthState.LoggedOut, appStart().apply { bootstrap() }.state.value)
    }

    @Test
    fun passwordSignInAndAWrongPassword() = runBlocking<Unit> {
        // The leading space in the email is expected to be accepted.
        val user = (sessions.login(" owner@kape.test", "wallet123") as Outcome.Ok).data
        assertEquals("Kape Corner", user.businessName)
        assertEquals(AuthState.LoggedIn(user), sessions.state.value)
        val wrong = sessions.login("owner@kape.test", "wallet124") as Outcome.Err
        assertEquals(Outcome.Err("Incorrect email or password.", "invalid_credentials", 401), wrong)
        // A refused sign-in is not a session expiry: the signed-in state stays.
        assertEquals(AuthState.LoggedIn(user), sessions.state.value)
    }

    @Test
    fun logoutEndsTheSessionAndTheNextCallIsRefused() = runBlocking<Unit> {
        signIn()
        sessions.logout()
        assertEquals(AuthState.LoggedOut, sessions.state.value)
        // The repository call after logout must be refused with 401, which shows the backend
        // session ended too.
        assertEquals(401, (ServiceLocator.walletRepository.walletSnapshot(AppEnvironment.LIVE) as Outcome.Err).httpStatus)
    }
}
