/*
 * Builds a quick-sale form whose description and amount fields can be filled by preset chips, then
 * asks QuickSaleViewModel to create a payment link and renders whatever QuickSaleState it
 * publishes. The form values live only in this composable, and the view model receives them only
 * when the create button is tapped. On Success, the result block shows a QR code of the checkout
 * URL, buttons to open or share it, and a payment status driven by paymentCount. createQrBitmap
 * turns the URL into a bitmap by copying ZXing's bit matrix into a pixel array.
 */
package com.syteren.wallet.ui.screens.collect

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.theme.incomingGreen

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun QuickSaleScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: QuickSaleViewModel = viewModel()
) {
    // Lifecycle-aware collection pauses while the screen is below STARTED. Each state change
    // recomposes the button label and the result area below it.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // These values are held with remember, not saved state, so the typed amount and description go
    // back to their defaults when the composition is recreated.
    var amountText by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("Quick sale") }
    // Blank is an open amount. Text that does not parse, such as "1.2.3", sends 0.0, which the
    // server refuses, rather than opening the amount.
    val amount = amountText.ifBlank { null }?.let { it.toDoubleOrNull() ?: 0.0 }
    // Each preset carries its amount as a string in the same form the amount field holds. The Open
    // preset sets it to blank, which the amount line above turns into null.
    val presets = remember {
        listOf(
            QuickSalePreset("Coffee", "120", "Coffee order"),
            QuickSalePreset("Retail", "499", "Retail purchase"),
            QuickSalePreset("Service", "1500", "Service fee"),
            QuickSalePreset("Open", "", "Quick sale")
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The subtitle reads environmentLabel from the view model, so it names whichever mode the
        // view model reports.
        ScreenHeader(
            title = "Quick sale",
            subtitle = "Create a fast customer-facing payment link for in-person or chat checkout in ${viewModel.environmentLabel} mode.",
            onBack = onBack
        )
        Spacer(Modifier.height(16.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Chips are never marked selected, and a tap overwrites both fields, discarding
            // anything typed before.
            presets.forEach { preset ->
                FilterChip(
                    selected = false,
                    onClick = {
                        amountText = preset.amount
                        description = preset.description
                    },
                    label = { Text(preset.label) }
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        NexusTextField(
            value = description,
            onValueChange = { description = it },
            label = "Description",
            placeholder = "What is the customer paying for?"
        )
        Spacer(Modifier.height(12.dp))
        // Input is filtered to digits and dots before it is stored, so typing "12a.5" stores
        // "12.5". Several dots can still get through.
        NexusTextField(
            value = amountText,
            onValueChange = { value -> amountText = value.filter { it.isDigit() || it == '.' } },
            label = "Amount",
            placeholder = "Leave blank for open amount",
            prefix = "₱",
            keyboardType = KeyboardType.Decimal
        )
        Spacer(Modifier.height(18.dp))
        // The label and the click guard read the same state, so while it is Loading a tap starts
        // no second create.
        PrimaryPill(
            text = if (state is QuickSaleState.Loading) "Creating…" else "Create quick sale",
            onClick = {
                if (state !is QuickSaleState.Loading) {
                    // amount is null for a blank field and a parsed number otherwise, taken from
                    // the text as of this recomposition.
                    viewModel.createQuickSale(description, amount)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        )

        Spacer(Modifier.height(16.dp))
        // Error shows its message in a banner. Any state other than Error or Success, Loading
        // included, leaves this area empty.
        when (val current = state) {
            is QuickSaleState.Error -> InfoBanner(
                text = current.message,
                isError = true
            )
            is QuickSaleState.Success -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(20.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Quick sale ready",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium
                )
                // The bitmap from createQrBitmap defaults to 720 pixels square and is drawn here
                // at 220 dp.
                Image(
                    bitmap = createQrBitmap(current.intent.checkoutUrl).asImageBitmap(),
                    contentDescription = "Quick sale QR",
                    modifier = Modifier.size(220.dp)
                )
                PrimaryPill(
                    text = "Open checkout",
                    onClick = {
                        runCatching {
                            // runCatching swallows any failure to start the activity, such as
                            // having no app that can view the URL, so the tap then does nothing.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(current.intent.checkoutUrl)))
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp)
                )
                // The share sheet sends plain text, with the checkout URL appended to a fixed
                // sentence, through the system chooser.
                TextButton(
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "Pay securely with SyteRen: ${current.intent.checkoutUrl}")
                        }
                        context.startActivity(Intent.createChooser(send, "Share quick sale link"))
                    }
                ) { Text("Share") }
                // Any paymentCount above zero shows as paid in the incoming colour, and zero keeps
                // the waiting text.
                Text(
                    text = if (current.paymentCount > 0) "Payment received" else "Waiting for customer payment…",
                    color = if (current.paymentCount > 0) incomingGreen else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            else -> {}
        }
    }
}

// Renders the value as a square black-on-white QR code bitmap.
internal fun createQrBitmap(value: String, size: Int = 720): Bitmap {
    // The returned bit matrix is read as matrix[column, row], where true marks a dark module.
    val matrix = MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
    // The array holds one ARGB int per pixel, so the default size of 720 gives 518,400 entries.
    val pixels = IntArray(size * size)
    // The loop fills the array row by row, so pixel x=3, y=2 of a 720-wide image lands at index 2
    // * 720 + 3 = 1443, the layout createBitmap reads.
    for (y in 0 until size) {
        for (x in 0 until size) {
            pixels[y * size + x] = if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE
        }
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
