package com.syteren.wallet.ui.screens.payments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.syteren.wallet.signIn
import com.syteren.wallet.sim
import com.syteren.wallet.ui.theme.NexusTheme
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner
import java.util.UUID

@RunWith(SyteRenTestRunner::class)
class PaymentDetailScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsThePaymentForItsReferenceAndNotFoundForAnother() {
        signIn()
        val description = "Detail " + UUID.randomUUID().toString().take(6)
        val entry = sim("credit", """{"email":"owner@kape.test","amount":321.5,"environment":"live","description":"$description"}""")
        var reference by mutableStateOf(Json.parseToJsonElement(entry).jsonObject["id"]!!.jsonPrimitive.content)
        rule.setContent { NexusTheme { PaymentDetailScreen(reference, {}, {}, {}, {}) } }
        waitForText(description)
        waitForText("+ ₱321.50 PHP")
        reference = "le_unknown"
        waitForText("was not found")
    }
}
