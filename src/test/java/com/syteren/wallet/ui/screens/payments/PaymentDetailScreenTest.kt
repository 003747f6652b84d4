/*
 * Checks the payment detail screen against credits seeded through the sim helper, whose JSON reply
 * gives the payment id. One test shows a payment by its reference, then changes the reference to
 * an unknown one and expects the not-found text. The other creates a partial refund through the
 * repository, starts on the refund detail screen and follows it to the payment. It then checks
 * that the refund is listed there.
 */
package com.syteren.wallet.ui.screens.payments

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.signIn
import com.syteren.wallet.sim
import com.syteren.wallet.ui.screens.profile.RefundDetailScreen
import com.syteren.wallet.ui.theme.NexusTheme
import com.syteren.wallet.waitForText
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class PaymentDetailScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun showsThePaymentForItsReferenceAndNotFoundForAnother() {
        signIn()
        val description = "Detail " + UUID.randomUUID().toString().take(6)
        // Asks for a live credit of 321.5; the unique description is how the screen is recognised
        // as showing this payment.
        val entry = sim("credit", """{"email":"owner@kape.test","amount":321.5,"environment":"live","description":"$description"}""")
        // Kept in Compose state, so the assignment below recomposes PaymentDetailScreen with a new
        // reference that it must load again.
        var reference by mutableStateOf(Json.parseToJsonElement(entry).jsonObject["id"]!!.jsonPrimitive.content)
        rule.setContent { NexusTheme { PaymentDetailScreen(reference, {}, {}, {}, {}) } }
        rule.waitForText(description, substring = true)
        // An amount of 321.5 is expected as a signed credit with two decimals and the currency
        // code.
        rule.waitForText("+ ₱321.50 PHP", substring = true)
        // No payment has this reference, so the screen must drop the earlier payment and show its
        // not-found message.
        reference = "le_unknown"
        rule.waitForText("was not found", substring = true)
    }

    @Test
    fun refundDetailOpensItsPaymentWithTheRefundListed() {
        signIn()
        val description = "Refunded " + UUID.randomUUID().toString().take(6)
        val entry = sim("credit", """{"email":"owner@kape.test","amount":200,"environment":"live","description":"$description"}""")
        val paymentId = Json.parseToJsonElement(entry).jsonObject["id"]!!.jsonPrimitive.content
        // Refunds 50 of the 200 credit directly, so the refund exists before the refund detail
        // screen loads.
        val refund = runBlocking { ServiceLocator.walletRepository.createRefund(paymentId, 50.0, "Damaged item") }
        val refundId = (refund as Outcome.Ok).data["id"]!!.jsonPrimitive.content
        var opened by mutableStateOf<String?>(null)
        rule.setContent {
            NexusTheme {
                // While opened is null the refund screen shows; its last callback stores a payment
                // id in opened, which swaps in the payment detail screen for it.
                opened?.let { PaymentDetailScreen(it, {}, {}, {}, {}) }
                    ?: RefundDetailScreen(refundId, {}, {}, { opened = it })
            }
        }
        rule.waitForText("Open payment")
        rule.onNodeWithText("Open payment").performClick()
        rule.waitForText(description, substring = true)
        // The payment detail lists the refund with its 50 amount and status.
        rule.waitForText("₱50.00 · succeeded")
    }
}
