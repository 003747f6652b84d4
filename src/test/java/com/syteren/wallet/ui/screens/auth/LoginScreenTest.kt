/*
 * Drives the login screen from a signed-out session and checks which state SessionManager ends in.
 * For the first account, a right password leads to an authentication-code step. A wrong code there
 * shows an error and keeps the session LoggedOut, and the right code signs the user in. For the
 * second account, a wrong password shows its error and signs no one in.
 */
package com.syteren.wallet.ui.screens.auth

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.auth.SessionManager.AuthState
import com.syteren.wallet.ui.theme.NexusTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class LoginScreenTest {
    @get:Rule val rule = createComposeRule()

    @Before
    fun signedOut() {
        // Logging out clears any session an earlier test left in the shared ServiceLocator, so
        // each test starts on the sign-in form.
        runBlocking { ServiceLocator.sessionManager.logout() }
        rule.setContent { NexusTheme { LoginScreen() } }
    }

    /**
     * Clearing first keeps text from an earlier attempt, such as the wrong code, from staying in
     * front of the new input.
     */
    private fun enter(label: String, text: String) = rule.onNodeWithText(label).run { performTextClearance(); performTextInput(text) }

    /**
     * Calling waitForIdle inside the condition lets recomposition settle before the nodes are read
     * on each check.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.waitForIdle(); rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForSignedIn(email: String) {
        // Waits on SessionManager state rather than on screen text, then checks that the signed-in
        // email is the one typed.
        rule.waitUntil(10_000) { rule.waitForIdle(); ServiceLocator.sessionManager.state.value is AuthState.LoggedIn }
        assertEquals(email, (ServiceLocator.sessionManager.state.value as AuthState.LoggedIn).user.email)
    }

    @Test
    fun asksForTheCodeAndRetriesAfterAWrongOne() {
        enter("Email", "nena@tindahan.test")
        enter("Password", "wallet123")
        rule.onNodeWithText("Sign in").performScrollTo().performClick()
        waitForText("Authentication code")
        enter("Authentication code", "111111")
        rule.onNodeWithText("Verify").performScrollTo().performClick()
        waitForText("That code is not right.")
        // The wrong code must not have signed the user in.
        assertEquals(AuthState.LoggedOut, ServiceLocator.sessionManager.state.value)
        // The same code field is reused after the error, which shows the code step stays open for
        // a retry.
        enter("Authentication code", "246810")
        rule.onNodeWithText("Verify").performScrollTo().performClick()
        waitForSignedIn("nena@tindahan.test")
    }

    @Test
    fun showsTheErrorForAWrongPassword() {
        enter("Email", "owner@kape.test")
        enter("Password", "nope")
        rule.onNodeWithText("Sign in").performScrollTo().performClick()
        waitForText("Incorrect email or password.")
        assertEquals(AuthState.LoggedOut, ServiceLocator.sessionManager.state.value)
    }
}
