package com.syteren.wallet.ui.screens.addfunds

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import com.syteren.wallet.data.model.TopUpMethod
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader
import com.syteren.wallet.ui.screens.collect.createQrBitmap
import com.syteren.wallet.ui.theme.incomingGreen

/**
 * Top-up: an amount and a payment method make a payment link into the merchant's own wallet,
 * shown as a QR code to open or share until the payment arrives.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddFundsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AddFundsViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var amountText by remember { mutableStateOf("") }
    var method by remember { mutableStateOf(TopUpMethod.GCASH_QR) }
    // A blank amount is sent as 0, which the service refuses with its own message.
    val amount = amountText.toDoubleOrNull() ?: 0.0

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(20.dp),
    ) {
        ScreenHeader(
            title = "Add funds",
            subtitle = "Top up your wallet in ${viewModel.environmentLabel} mode.",
            onBack = onBack,
        )
        Spacer(Modifier.height(16.dp))
        NexusTextField(
            value = amountText,
            onValueChange = { value -> amountText = value.filter { it.isDigit() || it == '.' } },
            label = "Amount",
            placeholder = "How much to add",
            prefix = "₱",
            keyboardType = KeyboardType.Decimal,
        )
        Spacer(Modifier.height(12.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TopUpMethod.entries.forEach { m ->
                FilterChip(selected = m == method, onClick = { method = m }, label = { Text(m.displayName) })
            }
        }
        Spacer(Modifier.height(18.dp))
        PrimaryPill(
            text = if (state is AddFundsState.Loading) "Creating…" else "Create top-up link",
            onClick = {
                if (state !is AddFundsState.Loading) viewModel.createLink(amount, method)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
        )
        Spacer(Modifier.height(16.dp))
        when (val current = state) {
            is AddFundsState.Error -> InfoBanner(text = current.message, isError = true)
            is AddFundsState.Success -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(20.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Top-up link ready",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                )
                Image(
                    bitmap = createQrBitmap(current.intent.checkoutUrl).asImageBitmap(),
                    contentDescription = "Top-up QR",
                    modifier = Modifier.size(220.dp),
                )
                PrimaryPill(
                    text = "Open checkout",
                    onClick = {
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(current.intent.checkoutUrl)))
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                )
                TextButton(
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "Top up my SyteRen wallet: ${current.intent.checkoutUrl}")
                        }
                        context.startActivity(Intent.createChooser(send, "Share top-up link"))
                    },
                ) { Text("Share") }
                Text(
                    text = if (current.paymentCount > 0) "Payment received" else "Waiting for customer payment…",
                    color = if (current.paymentCount > 0) incomingGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TextButton(onClick = viewModel::reset) { Text("New top-up") }
            }
            else -> {}
        }
    }
}
