/*
 * Checks that tapping the Admin actions button on the recurring plans screen calls onAdminActions
 * exactly once.
 */
package com.syteren.wallet.ui.screens.billing

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.syteren.wallet.ui.theme.NexusTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class RecurringPlansScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun handsOnToBusinessActions() {
        // A counter rather than a flag also catches a tap that fires the callback twice.
        var opened = 0
        rule.setContent { NexusTheme { RecurringPlansScreen(onBack = {}, onAdminActions = { opened++ }) } }
        rule.onNodeWithContentDescription("Admin actions").performClick()
        assertEquals(1, opened)
    }
}
