package com.syteren.wallet.ui.screens.storebuilder

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.syteren.wallet.signIn
import com.syteren.wallet.ui.theme.NexusTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class StoreBuilderScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun buildsAStoreAndShowsItsUrl() {
        signIn()
        rule.setContent { NexusTheme { StoreBuilderScreen(onBack = {}) } }
        rule.onNodeWithText("Business name").performTextInput("Lola's Kitchen")
        rule.onNodeWithText("Short description").performTextInput("Home-cooked adobo and pancit. Delivered daily.")
        rule.onNodeWithText("Generate store").performClick()
        val url = System.getProperty("syteren.base_url") + "store/lola-s-kitchen"
        rule.waitUntil(10_000) { rule.onAllNodesWithText(url).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Home-cooked adobo and pancit.").assertExists()
        rule.onNodeWithText("Start over").performClick()
        rule.onNodeWithText("Generate store").assertExists()
    }
}
