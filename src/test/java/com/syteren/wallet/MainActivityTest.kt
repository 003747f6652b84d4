/*
 * Drives the whole app through MainActivity with the Compose test rule against the test backend.
 * It checks sign-in, tab and screen navigation, sending, withdrawing and session expiry by the
 * text that appears. Each test begins with launch, which logs out first and optionally signs in
 * through the shared session manager before starting the activity, so no test inherits another's
 * session. The helpers wait on text rather than fixed delays, and back navigation goes through the
 * activity's OnBackPressedDispatcher.
 */
package com.syteren.wallet

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.syteren.wallet.core.CurrencyFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.SyteRenTestRunner

/** The app as it starts: MainActivity, NexusApp's session switch, its NavHost and bottom bar. */
@RunWith(SyteRenTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MainActivityTest {
    /**
     * createEmptyComposeRule starts no activity itself; it attaches to the one that
     * ActivityScenario.launch starts in each test.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun launch(signedIn: Boolean): ActivityScenario<MainActivity> {
        // Logging out before every launch means a signed-out test really starts at sign-in, even
        // if an earlier test left a session behind.
        runBlocking { ServiceLocator.sessionManager.logout() }
        if (signedIn) signIn()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitFor(text: String) = rule.waitForText(text, substring = true)

    /**
     * The reverse of waitFor: it passes once no node contains the text, and fails after 15
     * seconds.
     */
    private fun gone(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Matching on Role.Tab as well as the label keeps a tab click from landing on any other node
     * that shows the same text.
     */
    private fun tab(label: String) =
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    @Test
    fun withoutSessionShowsSignInAndSigningInReachesTheDashboard() {
        launch(signedIn = false)
        waitFor("Welcome back")
        rule.onNode(hasSetTextAction() and hasText("Email")).performTextInput("owner@kape.test")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("wallet123")
        rule.onNodeWithText("Sign in").performClick()
        waitFor("Merchant command center")
        waitFor("Kape Corner")
    }

    @Test
    fun eachBottomBarTabOpensItsScreen() {
        launch(signedIn = true)
        waitFor("Merchant command center")
        listOf(
            "Transactions" to "Money in",
            "Collect" to "Request money and share payment links.",
            "Pay Outs" to "All transactions",
            "Business" to "Export CSV",
            "Overview" to "Merchant command center",
        ).forEach { (label, shown) ->
            tab(label)
            waitFor(shown)
        }
    }

    @Test
    fun aDashboardPresetSendsToItsRecipientAndOverviewThenShowsTheLowerBalance() {
        ServiceLocator.localBusinessInsightsStore.saveSendRecipientPreset("Nena", "nena@tindahan.test", "Rice order")
        val scenario = launch(signedIn = true)
        // The balance is read from the repository before sending, so the final check is a drop of
        // exactly the amount sent. Example: 1000.0 before means the dashboard must then show
        // CurrencyFormatter.format(850.0).
        val before = balance()
        waitFor(CurrencyFormatter.format(before))
        rule.onNodeWithText("Send to Nena").performScrollTo().performClick()
        // Tapping the preset is expected to open the send form already filled with the preset's
        // recipient and note, which these two lookups check before the amount is typed.
        rule.waitUntil(15_000) {
            rule.onAllNodes(hasSetTextAction() and hasText("nena@tindahan.test")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNode(hasSetTextAction() and hasText("Rice order")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("Amount")).performTextInput("150")
        rule.onNodeWithText("Verify recipient").performScrollTo().performClick()
        waitFor("Confirm and send")
        rule.onNodeWithText("Confirm and send").performScrollTo().performClick()
        waitFor("Sent ₱150.00")
        // Going back from the send result is expected to return to the dashboard, which must then
        // show the lowered balance.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(CurrencyFormatter.format(before - 150.0))
    }

    @Test
    fun aWithdrawalKeepsItsDestinationAfterAVisitToThePayoutDetail() {
        val scenario = launch(signedIn = true)
        waitFor("Merchant command center")
        rule.onNode(hasText("Withdraw") and hasClickAction()).performClick()
        waitFor("GCash number")
        rule.onNode(hasSetTextAction() and hasText("Amount")).performTextInput("300")
        rule.onNode(hasSetTextAction() and hasText("GCash number")).performTextInput("09171234567")
        rule.onNode(hasText("Withdraw") and hasClickAction()).performScrollTo().performClick()
        waitFor("Open payout detail")
        rule.onNodeWithText("Open payout detail").performScrollTo().performClick()
        waitFor("Settlement timeline")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Open payout detail")
        // Clearing the number and then restoring it from the last payout checks that the
        // destination survived the trip to the payout detail and back.
        rule.onNode(hasSetTextAction() and hasText("09171234567")).performTextClearance()
        rule.onNodeWithText("Use last payout destination").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("09171234567")).assertExists()
    }

    @Test
    fun collectOpensEachOfItsDestinations() {
        val scenario = launch(signedIn = true)
        waitFor("Merchant command center")
        tab("Collect")
        listOf(
            "Quick sale", "Cart checkout", "POS", "POS transactions", "Add funds", "Invoices", "Bill payments",
            "Customers", "Customisations", "Orders", "Live selling", "Store builder", "Browse templates",
        ).forEach { entry ->
            waitFor("Request money and share payment links.")
            rule.onNode(hasText(entry) and hasClickAction())
                .performScrollTo().performClick()
            // Waiting for the Collect subtitle to disappear proves each entry actually left the
            // Collect screen before going back.
            gone("Request money and share payment links.")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        waitFor("Request money and share payment links.")
    }

    @Test
    fun anExpiredSessionReturnsToSignIn() {
        launch(signedIn = true)
        waitFor("Merchant command center")
        // After the backend drops all sessions, the call made by the next screen is expected to be
        // refused and send the app back to sign-in.
        sim("expire-sessions")
        tab("Pay Outs")
        waitFor("Welcome back")
    }
}
