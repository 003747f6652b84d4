/*
 * Checks that the live-selling list shows a session created through the repository. Start session
 * with a blank title must create nothing, and a typed title must create exactly one session.
 * Tapping a listed session must call onOpenSession once. Counts come from the repository's
 * liveSessions, so each check is on the stored data and not only on the screen.
 */
package com.syteren.wallet.ui.screens.live

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.signIn
import com.syteren.wallet.ui.theme.NexusTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class LiveSellingScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * The cast fails the test if listing sessions returns an error.
     */
    private fun sessionCount() = runBlocking { (ServiceLocator.walletRepository.liveSessions() as Outcome.Ok).data.size }

    @Test
    fun listsSessionsAndStartsOneButNotForABlankTitle() {
        signIn()
        val listed = "Listed ${System.nanoTime()}"
        runBlocking { ServiceLocator.walletRepository.createLiveSession(listed, "manual") }
        val opened = mutableListOf<String>()
        rule.setContent { NexusTheme { LiveSellingScreen(onBack = {}, onOpenSession = { opened += it }) } }
        rule.waitUntil(10_000) { rule.onAllNodesWithText(listed).fetchSemanticsNodes().isNotEmpty() }

        // The count is taken after the list has loaded, so it already includes the session created
        // above.
        val before = sessionCount()
        rule.onNodeWithText("Start session").performClick()
        // waitForIdle lets any work started by the click finish before the count is read again.
        rule.waitForIdle()
        assertEquals(before, sessionCount())

        val title = "Started ${System.nanoTime()}"
        rule.onNodeWithText("Session title").performTextInput(title)
        rule.onNodeWithText("Start session").performClick()
        // The typed field holds the title too; the new row makes it two.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().size == 2 }
        assertEquals(before + 1, sessionCount())
        rule.onNodeWithText(listed).performClick()
        // The tap on the listed session must reach onOpenSession exactly once.
        assertEquals(1, opened.size)
    }
}
