/*
 * Draws the Business tab from BusinessViewModel. Its state flow supplies loading, the error, the
 * tool summary and any export waiting to be saved, and its user record fills the header. A sales
 * export takes a fixed path. A tap on an Export button asks the view model for the bytes. A
 * non-null state.export then starts a LaunchedEffect that holds the bytes and opens the system
 * save dialog. Finally, the dialog's result writes the bytes to the chosen document and tells the
 * view model the export is consumed. Metric rows and buttons share one lazy column, and the rows
 * give way to a spinner while loading.
 */
package com.syteren.wallet.ui.screens.profile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.PrimaryPill

/**
 * The Business tab: the signed-in business, its tool summary, links to the business screens, the
 * sales export and sign out.
 */
@Composable
fun BusinessScreen(
    onOpenWorkspace: () -> Unit,
    onOpenSecurity: () -> Unit,
    onOpenBilling: () -> Unit,
    onOpenStore: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: BusinessViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val user = viewModel.user
    val summary = state.summary
    val context = LocalContext.current
    // The bytes are held from the moment the picker opens, as a refresh finishing meanwhile drops
    // the view model's export. The export is consumed whether or not a place was picked, so a
    // cancelled save does not offer the same bytes again.
    var pending by remember { mutableStateOf<ByteArray?>(null) }
    // Both launchers share this callback, since the write does not depend on the file type. A null
    // uri means the dialog was dismissed. If openOutputStream returns null, nothing is written,
    // and use closes the stream after the write even if the write throws.
    val onPicked: (Uri?) -> Unit = { uri ->
        val bytes = pending
        if (uri != null && bytes != null) context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
        pending = null
        viewModel.consumeExport()
    }
    // CreateDocument is given the MIME type here; the suggested file name is given later, when the
    // launcher is called.
    val saveCsv = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/csv"),
        onResult = onPicked,
    )
    val savePdf = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/pdf"),
        onResult = onPicked,
    )
    // Keyed on state.export, so the effect runs again for each new export, while a null export, as
    // after consumeExport, returns at once. The pair's first value picks the launcher: an export
    // of (true, bytes) opens the PDF dialog with sales.pdf suggested, and (false, bytes) opens the
    // CSV dialog with sales.csv.
    LaunchedEffect(state.export) {
        val (pdf, bytes) = state.export ?: return@LaunchedEffect
        pending = bytes
        if (pdf) savePdf.launch("sales.pdf") else saveCsv.launch("sales.csv")
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column {
                Text(
                    user?.businessName ?: "Business",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineSmall,
                )
                user?.let {
                    Text(
                        it.email,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The string concatenation holds the whole if expression, so the line reads,
                    // e.g., "Status X · stage Y · email not verified" when emailVerified is false.
                    Text(
                        "Status ${it.status} · stage ${it.stage} · " +
                            if (it.emailVerified) "email verified" else "email not verified",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // The error banner sits above the figures without replacing them, so the last summary
        // stays visible next to an error once loading has ended.
        state.error?.let { item { InfoBanner(it, isError = true) } }
        // While loading, every metric row is replaced by one spinner; the navigation, export,
        // refresh and sign-out buttons stay in place.
        if (state.loading) {
            item {
                CircularProgressIndicator(modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.primary)
            }
        } else {
            item {
                BusinessMetricRow(
                    "Gross volume",
                    CurrencyFormatter.format(summary.grossVolume),
                    "Transactions",
                    "${summary.transactions}",
                )
            }
            // Rows given null on the right hold one figure, as for the average ticket and refunded
            // payments.
            item { BusinessMetricRow("Average ticket", CurrencyFormatter.format(summary.averageTicket), null, null) }
            item { BusinessMetricRow("Customers", "${summary.customers}", "Invoices", "${summary.invoices}") }
            item { BusinessMetricRow("Refunds", "${summary.refunds}", "Cashiers", "${summary.cashiers}") }
            item { BusinessMetricRow("API keys", "${summary.apiKeys}", "Webhooks", "${summary.webhooks}") }
            item { BusinessMetricRow("Failed", "${summary.failedPayments}", "Pending", "${summary.pendingPayments}") }
            item { BusinessMetricRow("Refunded payments", "${summary.refundedPayments}", null, null) }
        }
        item { PrimaryPill(text = "Merchant workspace", onClick = onOpenWorkspace, modifier = Modifier.fillMaxWidth()) }
        item {
            OutlinedButton(onClick = onOpenSecurity, modifier = Modifier.fillMaxWidth()) { Text("Security & projects") }
        }
        item { OutlinedButton(onClick = onOpenBilling, modifier = Modifier.fillMaxWidth()) { Text("Billing") } }
        item { OutlinedButton(onClick = onOpenStore, modifier = Modifier.fillMaxWidth()) { Text("Store") } }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // This only asks the view model for the export; the save dialog opens later, from
                // the LaunchedEffect, once state.export is set.
                OutlinedButton(onClick = { viewModel.export(pdf = false) }, modifier = Modifier.weight(1f)) {
                    Text("Export CSV")
                }
                OutlinedButton(onClick = { viewModel.export(pdf = true) }, modifier = Modifier.weight(1f)) {
                    Text("Export PDF")
                }
            }
        }
        item { OutlinedButton(onClick = viewModel::refresh, modifier = Modifier.fillMaxWidth()) { Text("Refresh") } }
        // Sign out calls the view model directly, with no confirmation on this screen.
        item { OutlinedButton(onClick = viewModel::logout, modifier = Modifier.fillMaxWidth()) { Text("Sign out") } }
    }
}

/** Two figures side by side; the right one is left out when [rightLabel] is null. */
@Composable
private fun BusinessMetricRow(
    leftLabel: String,
    leftValue: String,
    rightLabel: String?,
    rightValue: String?,
) {
    // Both figures have weight 1, so a full row splits its width evenly. The right figure needs
    // both its label and its value to be non-null, not just the label.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        BusinessMetric(leftLabel, leftValue, modifier = Modifier.weight(1f))
        if (rightLabel != null && rightValue != null) {
            BusinessMetric(rightLabel, rightValue, modifier = Modifier.weight(1f))
        }
    }
}

/** A figure above its label. */
@Composable
private fun BusinessMetric(label: String, value: String, modifier: Modifier = Modifier) {
    // The background takes the rounded shape before padding is applied, so the 14 dp padding falls
    // inside the rounded surface.
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
            .padding(14.dp),
    ) {
        Text(value, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}
