/*
 * Drives the admin actions screen by choosing an action or template, filling fields, pressing
 * Create and waiting for the text the screen reports. The helper createAndSee scrolls to Create,
 * clicks it and waits up to 10 s for any node containing the expected text. That text may be an
 * error or a piece of the JSON the screen shows for a created record. Test data is seeded through
 * sim and the repository, and the final revoke is confirmed through the repository too.
 */
package com.syteren.wallet.ui.screens.profile

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.signIn
import com.syteren.wallet.sim
import com.syteren.wallet.ui.theme.NexusTheme
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class AdminActionsScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun createAndSee(text: String) {
        rule.onNodeWithText("Create").performScrollTo().performClick()
        // Unlike onNodeWithText, onAllNodesWithText with fetchSemanticsNodes returns an empty list
        // instead of throwing, so it can be polled.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aRefundAmountThatDoesNotReadIsRefusedAndNotTakenAsAFullRefund() {
        signIn()
        // Seeds a live credit of 1500 to refund against.
        val entry = sim("credit", """{"email":"owner@kape.test","amount":1500,"environment":"live"}""")
        val paymentId = Json.parseToJsonElement(entry).jsonObject["id"]!!.jsonPrimitive.content
        rule.setContent { NexusTheme { AdminActionsScreen(onBack = {}) } }
        rule.onNodeWithText("Refund").performScrollTo().performClick()
        rule.onNodeWithText("Payment ID").performScrollTo().performTextInput(paymentId)
        // "1,000" has a grouping comma; the field label says a blank amount means a full refund,
        // and this unreadable amount must not be treated as blank.
        rule.onNodeWithText("Amount (blank = full)").performScrollTo().performTextInput("1,000")
        createAndSee("Enter a valid amount")
    }

    @Test
    fun createsCustomerAndInvoiceRevokesKeyAndShowsBackendErrors() {
        signIn()
        rule.setContent { NexusTheme { AdminActionsScreen(onBack = {}) } }
        // Pressing Create with no customer name must show the backend's error text.
        createAndSee("name is required")

        val name = "Walk-in ${System.nanoTime()}"
        rule.onNodeWithText("Customer name").performScrollTo().performTextInput(name)
        // The created customer's JSON is shown, so the name is matched as a literal field.
        createAndSee("\"name\":\"$name\"")
        // A template fills every field, so the walk-in buyer takes none of the VIP client's contacts.
        rule.onNodeWithText("VIP client").performScrollTo().performClick()
        rule.onNodeWithText("Walk-in buyer").performScrollTo().performClick()
        createAndSee("\"name\":\"Walk-in buyer\"")
        // No text from the VIP template's email may remain after the walk-in template replaced it.
        rule.onNodeWithText("vip@example.com", substring = true).assertDoesNotExist()

        rule.onNodeWithText("Invoice").performScrollTo().performClick()
        rule.onNodeWithText("Consulting").performScrollTo().performClick()
        // The Consulting template fills an invoice whose JSON shows an amount of 5000.0.
        createAndSee("\"amount\":5000.0")

        // The key is made directly, so only the revoke goes through the screen.
        val key = runBlocking { ServiceLocator.walletRepository.createApiKey(ServiceLocator.environment.value, "Temp") }
        val id = (key as Outcome.Ok).data["id"]!!.jsonPrimitive.content
        rule.onNodeWithText("Revoke key").performScrollTo().performClick()
        rule.onNodeWithText("API key ID").performScrollTo().performTextInput(id)
        createAndSee("\"revoked\":true")
        // A second revoke of the same key returns Outcome.Err, which shows the screen's revoke
        // reached the backend.
        assertTrue(runBlocking { ServiceLocator.walletRepository.revokeApiKey(id) } is Outcome.Err)
    }
}
