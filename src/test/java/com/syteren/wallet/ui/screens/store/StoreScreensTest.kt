/*
 * Tests the catalog manager and the checkout studio. The catalog test types a product with a
 * category, first refuses an unreadable price, then saves a valid one. It checks the local catalog
 * store holds the category and deletes the product through its content description. The studio
 * test checks that four toggles start off and that one turns on when clicked. The qualifier gives
 * a 400 by 2000 dp screen.
 */
package com.syteren.wallet.ui.screens.store

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.signIn
import com.syteren.wallet.ui.theme.NexusTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class StoreScreensTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun catalogManagerAddsAProductInItsCategoryAndDeletesIt() {
        signIn()
        val name = "Ube cake ${System.nanoTime()}"
        rule.setContent { NexusTheme { CatalogManagerScreen(onBack = {}) } }
        rule.onNodeWithText("Product name").performTextInput(name)
        rule.onNodeWithText("Category").performTextInput("Bakery")
        // "8.5.0" has two decimal points, so it cannot be read as a price.
        rule.onNodeWithText("Price").performTextInput("8.5.0")
        // A price that does not read is refused and the fields keep what was typed.
        rule.onNodeWithText("Save product").performClick()
        // The field still holds the typed text, which is how it is found and replaced.
        rule.onNodeWithText("8.5.0").performTextReplacement("85")
        rule.onNodeWithText("Save product").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        // single fails if no product, or more than one, has this name.
        assertEquals("Bakery", ServiceLocator.localCatalogStore.products.value.single { it.name == name }.category)
        rule.onNodeWithContentDescription("Delete $name").performClick()
        // The product is gone once no node shows its name.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun checkoutStudioShowsItsToggles() {
        // No sign-in is made here; the screen is checked for its starting toggle states.
        rule.setContent { NexusTheme { CheckoutStudioScreen(onBack = {}) } }
        listOf("Collect phone", "Collect address", "Google Analytics", "Meta Pixel").forEach { rule.onNodeWithText(it).assertIsOff() }
        rule.onNodeWithText("Meta Pixel").performClick().assertIsOn()
    }
}
