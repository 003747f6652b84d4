/*
 * Creates a manual live session through the repository and opens its screen on a 400dp-wide,
 * 2000dp-tall display. The test adds one item and starts the session. The status line must then
 * read live, the mode manual and an item count of 1.
 */
package com.syteren.wallet.ui.screens.live

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.signIn
import com.syteren.wallet.ui.theme.NexusTheme
import com.syteren.wallet.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class LiveSessionScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun addsAnItemAndGoesLive() {
        signIn()
        // The cast fails the test if the session could not be created. The screen loads the
        // session by its id.
        val session = runBlocking { ServiceLocator.walletRepository.createLiveSession("Sunday drop", "manual") } as Outcome.Ok
        rule.setContent { NexusTheme { LiveSessionScreen(sessionId = session.data.id, onBack = {}) } }
        // The Go live text appearing marks the session as loaded.
        rule.waitForText("Go live", substring = true)
        rule.onNodeWithText("Code (e.g. A1)").performTextInput("B7")
        rule.onNodeWithText("Price").performTextInput("350")
        rule.onNodeWithText("Item name").performTextInput("Denim jacket")
        // hasClickAction picks the Add item button over any heading or label with the same text.
        rule.onNode(hasText("Add item") and hasClickAction()).performClick()
        rule.waitForText("Denim jacket", substring = true)
        rule.onNodeWithText("Go live").performClick()
        // The End session text appearing shows that going live took effect.
        rule.waitForText("End session", substring = true)
        rule.onNodeWithText("live · manual · 1 items").assertExists()
    }
}
