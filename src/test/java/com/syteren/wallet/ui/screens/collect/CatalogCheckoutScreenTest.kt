/*
 * Builds a two-product cart on the catalog checkout screen and adds a discount and tax. It checks
 * that one payment link is made for the final total. It also checks that paying that link after
 * New checkout doesn't take the new checkout back. The products are first created through the
 * repository with a random tag, so their names can't collide with products left from earlier runs
 * on the same data. Each control is reached by scrolling the screen's list, since items of a lazy
 * list that are off screen aren't in the semantics tree.
 */
package com.syteren.wallet.ui.screens.collect

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.pollThreeRounds
import com.syteren.wallet.signIn
import com.syteren.wallet.sim
import com.syteren.wallet.ui.theme.NexusTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner
import java.util.UUID

@RunWith(SyteRenTestRunner::class)
class CatalogCheckoutScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * The node with a scroll-to-index action is taken as the screen's list. The scroll fails when
     * no item matches, and the readiness wait relies on that failure.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(matcher)

    @Test
    fun twoProductCartWithDiscountAndTaxMakesOneLinkForItsTotal() {
        signIn()
        val tag = UUID.randomUUID().toString().take(6)
        val (bread, cake) = "Pandesal $tag" to "Ensaymada $tag"
        runBlocking {
            val repo = ServiceLocator.walletRepository
            val env = ServiceLocator.environment.value
            // The products go into the currently selected environment, which is the one the
            // screen's catalog is expected to show.
            assertTrue(repo.createCatalogProduct(bread, 100.0, env, "Bakery") is Outcome.Ok)
            assertTrue(repo.createCatalogProduct(cake, 50.0, env, "Bakery") is Outcome.Ok)
        }
        val vm = CatalogCheckoutViewModel()
        rule.setContent { NexusTheme { CatalogCheckoutScreen(onBack = {}, viewModel = vm) } }
        // runCatching turns the failed scroll before the catalog has loaded into false, so the
        // wait keeps retrying.
        rule.waitUntil(10_000) { runCatching { scrollTo(hasText(bread)) }.isSuccess }

        // 2 × 100 + 1 × 50 = 250; 10% off gives 225; 12% tax adds 27: 252.
        repeat(2) { scrollTo(hasContentDescription("Add $bread")); rule.onNodeWithContentDescription("Add $bread").performClick() }
        scrollTo(hasContentDescription("Add $cake")); rule.onNodeWithContentDescription("Add $cake").performClick()
        scrollTo(hasText("Discount %")); rule.onNodeWithText("Discount %").performTextInput("10")
        scrollTo(hasText("Tax %")); rule.onNodeWithText("Tax %").performTextInput("12")
        // Scrolling to this text also asserts it: the scroll fails unless the total reads ₱252.00.
        scrollTo(hasText("Total ₱252.00"))
        scrollTo(hasText("Create cart checkout")); rule.onNodeWithText("Create cart checkout").performClick()
        // Waits for any state past Idle and Loading. A failure state then shows up in the next
        // assertion, which prints the state, instead of as a bare timeout.
        rule.waitUntil(10_000) { rule.waitForIdle(); vm.state.value.let { it !is CatalogCheckoutState.Idle && it !is CatalogCheckoutState.Loading } }
        assertTrue("${vm.state.value}", vm.state.value is CatalogCheckoutState.Success)
        scrollTo(hasText("Cart checkout ready"))

        // The link id is read before New checkout resets the state to Idle.
        val id = (vm.state.value as CatalogCheckoutState.Success).intent.id
        scrollTo(hasText("New checkout")); rule.onNodeWithText("New checkout").performClick()
        val paid = sim("payment-links/$id/pay")
        // The paid link must carry 252.0 and a description that lists each line as quantity x
        // name, followed by the discount and tax after a bar.
        assertTrue(paid, paid.contains("\"amount\":252.0") && paid.contains("2x $bread, 1x $cake | Disc 10%, Tax 12%"))
        // The new checkout is not taken back by the paid link's poll.
        rule.pollThreeRounds()
        assertEquals(CatalogCheckoutState.Idle, vm.state.value)
    }
}
