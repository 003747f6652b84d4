/*
 * Checks that the invoice form makes no invoice for a zero amount, then creates one once the
 * amount is 150 and waits for a confirmation that carries an INV- number.
 */
package com.syteren.wallet.ui.screens.invoices

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.syteren.wallet.signIn
import com.syteren.wallet.ui.theme.NexusTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class InvoicesScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun aZeroAmountMakesNoInvoiceAndATypedOneIsCreated() {
        signIn()
        rule.setContent { NexusTheme { InvoicesScreen(onNavigateBack = {}) } }
        rule.onNode(hasSetTextAction() and hasText("Description")).performTextInput("Catering deposit")
        // The field node is kept so the same field can be replaced later. hasSetTextAction
        // separates it from a label with the same text.
        val amount = rule.onNode(hasSetTextAction() and hasText("Amount"))
        amount.performTextInput("0")
        rule.onNodeWithText("Create invoice").performClick()
        // Any text containing "created" would be a confirmation, so its absence means no invoice
        // was made.
        rule.onNodeWithText("created", substring = true).assertDoesNotExist()
        // Replacement is used rather than input, because input would add to the 0 and give 0150.
        amount.performTextReplacement("150")
        rule.onNodeWithText("Create invoice").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Invoice INV-", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
