/*
 * Checks that saving the customers form with no name shows the name error, then that a named
 * customer is saved and its confirmation appears.
 */
package com.syteren.wallet.ui.screens.customers

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.syteren.wallet.signIn
import com.syteren.wallet.ui.theme.NexusTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class CustomersScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun blankNameIsRefusedThenACustomerIsCreated() {
        signIn()
        rule.setContent { NexusTheme { CustomersScreen(onNavigateBack = {}) } }
        rule.onNodeWithText("Save customer").performClick()
        rule.onNodeWithText("Enter a customer name.").assertExists()
        // The nanoTime suffix keeps the name unique across runs on the same data, so the
        // confirmation can only come from this save.
        val name = "Lito ${System.nanoTime()}"
        // hasSetTextAction selects the editable field rather than any other text that reads
        // Customer name.
        rule.onNode(hasSetTextAction() and hasText("Customer name")).performTextInput(name)
        rule.onNodeWithText("Save customer").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Customer $name created", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
