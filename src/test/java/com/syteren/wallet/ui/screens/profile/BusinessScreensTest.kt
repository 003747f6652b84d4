/*
 * Covers the business summary, CSV export, sign-out, customer workspace and security screens,
 * hosted in a ComponentActivity so the export test can inspect activity results and the content
 * resolver. The wait helpers poll with waitForIdle first, so view-model results posted to the main
 * looper are handled before each check. The tap helper scrolls the screen's scrollable node to a
 * match and clicks the first matching node. The business helper composes BusinessScreen with a
 * given or new view model and returns that view model, so tests can read its state.
 */
package com.syteren.wallet.ui.screens.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.auth.SessionManager.AuthState
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.signIn
import com.syteren.wallet.ui.theme.NexusTheme
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.SyteRenTestRunner
import java.io.ByteArrayOutputStream

@RunWith(SyteRenTestRunner::class)
class BusinessScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /** Waits for [condition], letting the main looper run the view models' network results in between. */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }
    /**
     * onAllNodes with fetchSemanticsNodes yields an empty list instead of failing, which lets the
     * condition be polled.
     */
    private fun waitFor(matcher: SemanticsMatcher) = waitUntil { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun waitFor(text: String) = waitFor(hasText(text, substring = true))

    /** Scrolls the screen's list to the first node that [matcher] finds (failing when there is none). */
    private fun scrollTo(matcher: SemanticsMatcher) = rule.onNode(hasScrollAction()).performScrollToNode(matcher)
    /**
     * Clicks index 0 because several nodes may match; the scroll has already brought the first one
     * into view.
     */
    private fun tap(matcher: SemanticsMatcher) = scrollTo(matcher).also { rule.onAllNodes(matcher)[0].performClick() }

    private fun business(viewModel: BusinessViewModel = BusinessViewModel()) = viewModel.also {
        rule.setContent { NexusTheme { BusinessScreen({}, {}, {}, {}, viewModel = it) } }
    }

    @Test
    fun summaryShowsTheBusinessAndItsFigures() {
        signIn()
        // The summary is fetched directly so the expected gross volume is formatted the same way
        // the screen formats it.
        val expected = runBlocking { ServiceLocator.walletRepository.merchantToolSummary(ServiceLocator.environment.value) }
        business()
        waitFor(CurrencyFormatter.format((expected as Outcome.Ok).data.grossVolume))
        rule.onNodeWithText("Kape Corner").assertExists()
    }

    @Test
    fun csvExportIsWrittenWhereTheUserPicks() {
        signIn()
        val viewModel = business()
        // Export is tapped only after loading ends.
        waitUntil { !viewModel.state.value.loading }
        tap(hasText("Export CSV"))
        val activity = shadowOf(rule.activity)
        // The export opens a document picker for a result; Robolectric records the request instead
        // of launching it.
        waitUntil { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        // A made-up content URI is backed by an in-memory stream, so whatever the screen writes to
        // the picked document lands in written.
        val picked = Uri.parse("content://documents/sales.csv")
        val written = ByteArrayOutputStream()
        shadowOf(rule.activity.contentResolver).registerOutputStream(picked, written)
        // Returning RESULT_OK with the URI stands in for the user picking a location, which
        // triggers the write.
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        rule.waitForIdle()
        // The file must start with the CSV header row, columns in this order.
        assertTrue(written.toString().startsWith("id,created,source,method,status,amount,currency,description\n"))
        // After writing, the export state is cleared.
        assertNull(viewModel.state.value.export)
    }

    @Test
    fun signOutEndsLoggedOut() {
        signIn()
        business()
        tap(hasText("Sign out"))
        waitUntil { ServiceLocator.sessionManager.state.value == AuthState.LoggedOut }
    }

    @Test
    fun workspaceOpensACustomerWhoseSavedNoteShowsAgain() {
        signIn()
        val name = "Ward ${System.nanoTime()}"
        val created = runBlocking { ServiceLocator.walletRepository.createCustomer(name, null, null, ServiceLocator.environment.value) }
        val id = (created as Outcome.Ok).data["id"]!!.jsonPrimitive.content
        // Records the id the workspace passes to its open callback, to compare with the created
        // customer's id.
        var opened: String? = null
        val workspace = BusinessWorkspaceViewModel()
        rule.setContent {
            // Local state switches between the workspace and the customer detail; onBack clears
            // it, which brings the workspace back.
            var open by remember { mutableStateOf<String?>(null) }
            NexusTheme {
                open?.let { CustomerDetailScreen(it, onBack = { open = null }, onNavigateToInvoices = {}) }
                    ?: BusinessWorkspaceScreen({}, {}, {}, { open = it; opened = it }, {}, {}, viewModel = workspace)
            }
        }
        // Waits for the workspace to load, taps the customer's row and waits for the detail screen
        // to show the id.
        fun openCustomer() {
            waitUntil { !workspace.state.value.loading }
            tap(hasText(name))
            waitFor("Customer ID: $id")
        }
        openCustomer()
        assertEquals(id, opened)
        // Matching a set-text action together with the text "Note" picks the editable field, not
        // the Save note button.
        rule.onNode(hasSetTextAction() and hasText("Note")).performTextInput("Pays on Fridays")
        tap(hasText("Save note"))
        tap(hasContentDescription("Back"))
        // Going back and reopening builds the detail screen again, so the note shown must be the
        // saved one.
        openCustomer()
        rule.onNode(hasSetTextAction() and hasText("Note")).assert(hasText("Pays on Fridays"))
    }

    @Test
    fun securityRevokesASessionAndShowsANewSecretOnce() {
        signIn()
        // Two sign-ins happen before the screen loads; the loaded session count must drop by
        // exactly one after Revoke.
        signIn()
        val viewModel = SecurityProjectsViewModel()
        rule.setContent { NexusTheme { SecurityProjectsScreen(onBack = {}, viewModel = viewModel) } }
        waitUntil { !viewModel.state.value.loading }
        val sessions = viewModel.state.value.sessions.size
        rule.onNode(hasSetTextAction() and hasText("Project slug")).performTextInput("shop-${System.nanoTime()}")
        tap(hasText("Create project"))
        // The new project's secret is kept in state so the screen can show it.
        waitUntil { viewModel.state.value.createdSecret != null }
        // Fails unless the list holds the secret text.
        scrollTo(hasText("Secret key: ${viewModel.state.value.createdSecret}", substring = true))
        tap(hasText("Revoke"))
        waitUntil { viewModel.state.value.sessions.size == sessions - 1 }
        // Revoking a session clears the created secret, so it is shown only once.
        assertNull(viewModel.state.value.createdSecret)
    }
}
