/*
 * Renders a single lazy-list card for a cart checkout: a QR code and two actions built from the
 * checkout URL, plus a payment status line. The constructor captures the checkout state, an
 * Android context, the total and three editable text states, and Content reads them when it
 * composes. Content is an extension on LazyItemScope, so it can only be called from inside a lazy
 * list item. The share action reads the branch, cashier and order fields when tapped, so it always
 * uses their current text.
 */
package com.syteren.wallet.ui.screens.collect

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.theme.incomingGreen

/**
 * Cart / catalog checkout card showing the hosted payment link, its QR code and share action.
 */
internal class CheckoutLinkItem(
  private val s: CatalogCheckoutState,
  private val context: android.content.Context,
  private val total: Double,
  private val branchName: androidx.compose.runtime.MutableState<String>,
  private val cashierName: androidx.compose.runtime.MutableState<String>,
  private val orderReference: androidx.compose.runtime.MutableState<String>,
) {

  /**
   * Builds the card with each composition; the action lambdas are kept across recompositions
   * through remember.
   */
  @Composable
  fun LazyItemScope.Content() {
    Column(
      Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(20.dp))
        .background(MaterialTheme.colorScheme.surface)
        .padding(20.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text("Cart checkout ready", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
      // Only shown once the checkout intent has been created
      val success = s as CatalogCheckoutState.Success
      // The QR bitmap is generated from the same checkoutUrl that the open and share actions use,
      // so all three point to one link.
      val bmp = createCartQrBitmap(success.intent.checkoutUrl)
      Image(bitmap = bmp.asImageBitmap(), contentDescription = "Cart checkout QR", modifier = Modifier.size(220.dp))
      // The cast above also smart-casts s to Success, which lets these lambdas read s.intent
      // directly; the lambda is rebuilt only when the scope, context or state changes.
      val openCheckout = remember(this, context, s) {
        {
          // Any exception from startActivity, such as no app being able to handle the URL, is
          // caught and dropped, so the tap does nothing.
          runCatching {
            context.startActivity(
              android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(s.intent.checkoutUrl)),
            )
          }
          // Without this the lambda would return the Result from runCatching; ending with Unit
          // makes it a plain () -> Unit.
          Unit
        }
      }
      PrimaryPill("Open checkout", openCheckout, Modifier.fillMaxWidth().height(48.dp))
      // The branch, cashier and order states are not remember keys, but their .value is read only
      // when the lambda runs, so edits still show up in the shared text.
      val shareLink = remember(context, s, total) {
        {
          val body = buildString {
            appendLine("Pay securely with SyteRen: ${s.intent.checkoutUrl}")
            // Blank fields are left out. For example, with branch "Main", a blank cashier and
            // order "A12", the text has the link, Branch, Order and Total due lines.
            if (branchName.value.isNotBlank()) appendLine("Branch: ${branchName.value}")
            if (cashierName.value.isNotBlank()) appendLine("Cashier: ${cashierName.value}")
            if (orderReference.value.isNotBlank()) appendLine("Order: ${orderReference.value}")
            appendLine("Total due: ${CurrencyFormatter.format(total)}")
          }
          val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(android.content.Intent.EXTRA_TEXT, body)
          }
          context.startActivity(android.content.Intent.createChooser(intent, "Share cart checkout link"))
        }
      }
      TextButton(shareLink) { Text("Share link") }
      // A paymentCount of 0 shows the waiting text in the muted color; 1 or more shows "Payment
      // received" in green.
      Text(
        text = if (success.paymentCount > 0) "Payment received" else "Waiting for customer payment…",
        color = if (success.paymentCount > 0) incomingGreen else MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }

  }
}
