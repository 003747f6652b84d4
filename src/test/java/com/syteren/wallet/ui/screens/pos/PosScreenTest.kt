/*
 * Drives the point-of-sale screen through a keyed charge, a new sale and a two-line cart charge.
 * The helper open builds a PosViewModel on the application context and composes the screen with
 * it. This lets tests read the charge state directly: a PosCharge.Result holds the payment id,
 * which the sim helper then marks paid. The qualifier gives a 400 by 2000 dp screen.
 */
package com.syteren.wallet.ui.screens.pos

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.pollThreeRounds
import com.syteren.wallet.signIn
import com.syteren.wallet.sim
import com.syteren.wallet.ui.theme.NexusTheme
import com.syteren.wallet.waitForText
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PosScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun open(): PosViewModel {
        val vm = PosViewModel(ApplicationProvider.getApplicationContext<Application>())
        rule.setContent { NexusTheme { PosScreen(onNavigateBack = {}, onNavigateToCatalog = {}, viewModel = vm) } }
        return vm
    }

    @Test
    fun zeroChargesNothingThenAKeyedAmountIsChargedAndShowsPaidOncePaid() {
        signIn()
        val vm = open()
        // Charging before any amount is keyed must give an error state, not a payment.
        rule.onNodeWithText("Charge").performClick()
        rule.waitForText("Enter an amount of at least ₱1.")
        assertTrue(vm.state.value.charge is PosCharge.Error)
        rule.onNodeWithText("Dismiss").performClick()
        // Keys 1, 2, 5, 0, 0 are shown as ₱125.00 below, so the last two digits fill the decimal
        // places.
        listOf("1", "2", "5", "0", "0").forEach { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("Charge").performClick()
        rule.waitForText("Waiting for payment…")
        rule.onNodeWithText("₱125.00").assertExists()
        // Pays the charge's payment through the sim endpoint; the screen only learns of it by
        // polling.
        sim("payments/${(vm.state.value.charge as PosCharge.Result).result.paymentId}/pay")
        // The view model polls every 3 s on the main looper, whose clock Robolectric holds still.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The paid status appears only after the idled poll has fetched the new status.
        rule.waitForText("Paid")
    }

    @Test
    fun aNewSaleKeepsTheCustomersAndAnAbandonedChargesPaymentLeavesTheNewChargeUnpaid() {
        signIn()
        // nanoTime keeps the name unique, so waitForText finds this customer and no other.
        val customer = "Regular ${System.nanoTime()}"
        runBlocking {
            ServiceLocator.walletRepository.createCustomer(customer, null, null, ServiceLocator.environment.value)
        }
        val vm = open()
        rule.waitForText(customer)
        listOf("1", "2", "5").forEach { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("Charge").performClick()
        rule.waitForText("Waiting for payment…")
        // The first charge's payment id is kept before New sale replaces the charge state.
        val abandoned = (vm.state.value.charge as PosCharge.Result).result.paymentId
        rule.onNodeWithText("New sale").performClick()
        // The customer list must survive starting a new sale.
        rule.onNodeWithText(customer).assertExists()
        listOf("2", "0", "0").forEach { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("Charge").performClick()
        rule.waitForText("Waiting for payment…")
        // Pays only the abandoned payment, while the screen waits on the second charge.
        sim("payments/$abandoned/pay")
        // After the poll rounds, the new charge must still be waiting, so a payment for an earlier
        // charge does not complete the current one.
        rule.pollThreeRounds()
        rule.onNodeWithText("Waiting for payment…").assertExists()
    }

    @Test
    fun aTwoLineCartIsChargedAtItsTotal() {
        signIn()
        // One nanoTime tag in both names keeps this run's products apart from those left by other
        // runs.
        val tag = System.nanoTime()
        runBlocking {
            ServiceLocator.walletRepository.createCatalogProduct("Latte $tag", 120.0, ServiceLocator.environment.value)
            ServiceLocator.walletRepository.createCatalogProduct("Ensaymada $tag", 45.0, ServiceLocator.environment.value)
        }
        open()
        rule.onNodeWithText("Products").performClick()
        rule.waitForText("Ensaymada $tag")
        rule.onNodeWithText("Latte $tag").performClick()
        rule.onNodeWithText("Ensaymada $tag").performClick()
        // Latte, then Ensaymada, then one more Latte gives 2 × 120 + 45 = 285, the total checked
        // next.
        rule.onNodeWithContentDescription("More Latte $tag").performClick()
        rule.onNodeWithText("Total ₱285.00").assertExists()
        rule.onNodeWithText("Charge").performClick()
        rule.waitForText("Waiting for payment…")
        rule.onNodeWithText("₱285.00").assertExists()
    }
}
