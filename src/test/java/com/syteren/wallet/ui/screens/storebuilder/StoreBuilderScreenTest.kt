/*
 * Checks that the store builder turns a business name and a short description into a store, then
 * shows its URL and tagline, and that Start over returns to the form. The test creates the view
 * model itself, so once its state is Ready the result supplies the exact texts to look for.
 */
package com.syteren.wallet.ui.screens.storebuilder

import androidx.compose.ui.test.junit4.createComposeRule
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
        val vm = StoreBuilderViewModel()
        rule.setContent { NexusTheme { StoreBuilderScreen(onBack = {}, viewModel = vm) } }
        rule.onNodeWithText("Business name").performTextInput("Lola's Kitchen")
        rule.onNodeWithText("Short description").performTextInput("Home-cooked adobo and pancit. Delivered daily.")
        rule.onNodeWithText("Generate store").performClick()
        // waitForIdle inside the condition lets the generation result reach the view model before
        // its state is read.
        rule.waitUntil(10_000) { rule.waitForIdle(); vm.state.value is StoreBuilderState.Ready }
        val store = (vm.state.value as StoreBuilderState.Ready).result
        rule.onNodeWithText(store.storeUrl).assertExists()
        rule.onNodeWithText(store.tagline).assertExists()
        rule.onNodeWithText("Start over").performClick()
        // The Generate store button returning shows the form is back.
        rule.onNodeWithText("Generate store").assertExists()
    }
}
