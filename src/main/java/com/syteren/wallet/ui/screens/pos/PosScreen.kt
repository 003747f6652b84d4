package com.syteren.wallet.ui.screens.pos

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.model.PosDelivery
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader
import com.syteren.wallet.ui.theme.incomingGreen

/**
 * Point of sale: a keyed amount or a cart from the catalog, adjustments, delivery and customer,
 * then the charge's QR or link until the view model sees it paid.
 */
@Composable
fun PosScreen(
    onNavigateBack: () -> Unit,
    onNavigateToCatalog: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PosViewModel = viewModel(),
) {
    val s by viewModel.state.collectAsStateWithLifecycle()
    var saveDefault by remember { mutableStateOf(false) }
    val surface = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(MaterialTheme.colorScheme.surface)

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                title = "Point of sale",
                subtitle = "Charging in ${viewModel.environmentLabel}",
                onBack = onNavigateBack,
            )
        }
        // Once charged, the result replaces the till until a new sale starts.
        val charge = s.charge
        if (charge is PosCharge.Result) {
            item { PosResult(charge) }
            item {
                PrimaryPill(
                    text = "New sale",
                    onClick = viewModel::newSale,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                )
            }
            return@LazyColumn
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PosMode.entries.forEach { m ->
                    FilterChip(
                        selected = s.mode == m,
                        onClick = { viewModel.setMode(m) },
                        label = { Text(if (m == PosMode.KEYPAD) "Keypad" else "Products") },
                    )
                }
                TextButton(onClick = onNavigateToCatalog) { Text("Manage catalog") }
            }
        }
        if (s.mode == PosMode.KEYPAD) {
            item {
                Text(
                    CurrencyFormatter.format(s.keypadAmount),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.displaySmall,
                )
            }
            item {
                NexusTextField(
                    value = s.description,
                    onValueChange = viewModel::setDescription,
                    label = "Description",
                    placeholder = "Quick Sale",
                )
            }
            item { Keypad(viewModel) }
        } else when {
            s.productsLoading && s.products.isEmpty() -> item {
                CircularProgressIndicator(modifier = Modifier.padding(24.dp))
            }
            s.products.isEmpty() -> item {
                Text("No products yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> items(s.products, key = { it.id }) { p ->
                Row(
                    modifier = surface
                        .clickable { viewModel.addProduct(p) }
                        .padding(16.dp),
                ) {
                    Text(p.name, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
                    Text(CurrencyFormatter.format(p.price), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        if (s.cart.isNotEmpty()) {
            item {
                Text(
                    "Cart",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            items(s.cart, key = { "line-" + it.id }) { l ->
                Row(surface.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(l.description, color = MaterialTheme.colorScheme.onBackground)
                        Text(CurrencyFormatter.format(l.lineTotal), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    IconButton(onClick = { viewModel.changeQty(l.id, -1) }) {
                        Icon(Icons.Rounded.Remove, "Less ${l.description}")
                    }
                    Text("× ${l.quantity}", color = MaterialTheme.colorScheme.onBackground)
                    IconButton(onClick = { viewModel.changeQty(l.id, 1) }) {
                        Icon(Icons.Rounded.Add, "More ${l.description}")
                    }
                    IconButton(onClick = { viewModel.removeLine(l.id) }) {
                        Icon(Icons.Rounded.Close, "Remove ${l.description}")
                    }
                }
            }
            item { TextButton(onClick = viewModel::clearCart) { Text("Clear cart") } }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AmountField(
                        label = "Discount",
                        value = s.discount,
                        onChange = viewModel::setDiscount,
                        modifier = Modifier.weight(1f),
                        prefix = "₱",
                    )
                    AmountField(
                        label = "Tip",
                        value = s.tipAmount,
                        onChange = viewModel::setTip,
                        modifier = Modifier.weight(1f),
                        prefix = "₱",
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AmountField(
                        label = "Tax %",
                        value = s.taxPct,
                        onChange = viewModel::setTax,
                        modifier = Modifier.weight(1f),
                    )
                    AmountField(
                        label = "Surcharge %",
                        value = s.surchargePct,
                        onChange = viewModel::setSurcharge,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PosDelivery.entries.forEach { d ->
                    FilterChip(
                        selected = s.delivery == d,
                        onClick = { viewModel.setDelivery(d, saveDefault) },
                        label = { Text(d.label) },
                    )
                }
                Checkbox(
                    checked = saveDefault,
                    onCheckedChange = {
                        saveDefault = it
                        if (it) viewModel.setDelivery(s.delivery, true)
                    },
                )
                Text("Default", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (s.customers.isNotEmpty()) item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    FilterChip(
                        selected = s.selectedCustomer == null,
                        onClick = { viewModel.selectCustomer(null) },
                        label = { Text("No customer") },
                    )
                }
                items(s.customers, key = { it.id }) { c ->
                    FilterChip(
                        selected = s.selectedCustomer?.id == c.id,
                        onClick = { viewModel.selectCustomer(c) },
                        label = { Text(c.name) },
                    )
                }
            }
        }
        item {
            Column(surface.padding(16.dp)) {
                if (s.taxAmount > 0) {
                    Text(
                        "Tax ${CurrencyFormatter.format(s.taxAmount)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    "Total ${CurrencyFormatter.format(s.grandTotal)}",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
        if (charge is PosCharge.Error) item {
            Column {
                InfoBanner(charge.message, isError = true)
                TextButton(onClick = viewModel::resetCharge) { Text("Dismiss") }
            }
        }
        item {
            val loading = charge is PosCharge.Loading
            PrimaryPill(
                text = if (loading) "Charging…" else "Charge",
                onClick = { if (!loading) viewModel.charge() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
            )
        }
    }
}

@Composable
private fun Keypad(viewModel: PosViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("C", "0", "⌫"),
        ).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { key ->
                    OutlinedButton(
                        onClick = {
                            when (key) {
                                "C" -> viewModel.clearAmount()
                                "⌫" -> viewModel.backspace()
                                else -> viewModel.pressDigit(key.toInt())
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(52.dp),
                    ) {
                        if (key == "⌫") Icon(Icons.AutoMirrored.Rounded.Backspace, "Backspace") else Text(key)
                    }
                }
            }
        }
    }
}

/**
 * A decimal field over a view-model number; the typed text is kept here so "1." can be typed, and
 * it empties when the view model resets the number to 0.
 */
@Composable
private fun AmountField(
    label: String,
    value: Double,
    onChange: (Double) -> Unit,
    modifier: Modifier,
    prefix: String? = null,
) {
    var text by remember { mutableStateOf("") }
    LaunchedEffect(value) { if (value == 0.0 && (text.toDoubleOrNull() ?: 0.0) != 0.0) text = "" }
    NexusTextField(
        value = text,
        onValueChange = { v ->
            text = v.filter { it.isDigit() || it == '.' }
            onChange(text.toDoubleOrNull() ?: 0.0)
        },
        label = label,
        modifier = modifier,
        prefix = prefix,
        keyboardType = KeyboardType.Decimal,
    )
}

@Composable
private fun PosResult(r: PosCharge.Result) {
    val context = LocalContext.current
    val url = r.result.checkoutUrl.orEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            CurrencyFormatter.format(r.result.total),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineMedium,
        )
        if (r.result.discount > 0) {
            Text(
                "Discount ${CurrencyFormatter.format(r.result.discount)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (r.result.serviceCharge > 0) {
            Text(
                "Surcharge ${CurrencyFormatter.format(r.result.serviceCharge)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        r.qr?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Payment QR",
                modifier = Modifier.size(220.dp),
            )
        }
        if (r.delivery == PosDelivery.PAYMENT_LINK && url.isNotBlank()) {
            Text(url, color = MaterialTheme.colorScheme.primary)
            Row {
                TextButton(onClick = {
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }) { Text("Open") }
                TextButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                    context.startActivity(Intent.createChooser(send, "Share payment link"))
                }) { Text("Share") }
            }
        }
        Text(
            if (r.paid) "Paid" else "Waiting for payment…",
            color = if (r.paid) incomingGreen else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
