/*
 * Turns a business name and a description into a generated store and shows the result, driven by
 * the StateFlow of StoreBuilderViewModel. The screen keeps the two text inputs itself and passes
 * them to build. The view model's state then picks one of two layouts. The first is the input
 * form, with an Error banner or Building progress. The second is the Ready result: the store card,
 * one row per product and a Start over button that calls reset. StoreReady draws the result card:
 * the tagline, an optional QR made from result.qr, the store URL, and buttons that open or share
 * that URL.
 */
package com.syteren.wallet.ui.screens.storebuilder

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.model.StoreBuildResult
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader
import com.syteren.wallet.ui.screens.collect.createQrBitmap

/**
 * Builds a store from a business name and a short description, then shows its link, QR, tagline
 * and products.
 */
@Composable
fun StoreBuilderScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: StoreBuilderViewModel = viewModel(),
) {
    // The flow is collected only while the lifecycle is at least started. Each new state
    // recomposes the whole list and can swap the form for the result.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed text across recomposition and activity recreation. Because
    // these are declared outside the when, they also outlive the Ready layout, so after Start over
    // the form shows the last name and description again.
    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                title = "Store builder",
                subtitle = "Describe your business and get a store with its own link.",
                onBack = onBack,
            )
        }
        // Binding the state to s gives one stable value that can be smart cast in each branch; the
        // delegated state property itself cannot be smart cast.
        when (val s = state) {
            is StoreBuilderState.Ready -> {
                item { StoreReady(s.result) }
                // Rows carry no key, so they are identified by their position in the products
                // list.
                items(s.result.products) { p ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(16.dp),
                    ) {
                        // The weighted column takes all the width the price text leaves, which
                        // keeps the price at the row's end however long the name or category runs.
                        Column(Modifier.weight(1f)) {
                            Text(
                                p.name,
                                color = MaterialTheme.colorScheme.onBackground,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                p.category,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text(CurrencyFormatter.format(p.price), color = MaterialTheme.colorScheme.onBackground)
                    }
                }
                item {
                    PrimaryPill(
                        text = "Start over",
                        onClick = viewModel::reset,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                    )
                }
            }
            else -> {
                // Every state other than Ready, including Error and Building, shows the form, so
                // after an error the inputs are still there for another try.
                item {
                    NexusTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = "Business name",
                        placeholder = "Kape Corner",
                    )
                }
                item {
                    NexusTextField(
                        value = description,
                        onValueChange = { description = it },
                        label = "Short description",
                        placeholder = "Coffee, pastries and merienda",
                    )
                }
                if (s is StoreBuilderState.Error) item { InfoBanner(s.message, isError = true) }
                // While building, the button label changes and its onClick ignores taps, so a
                // second build cannot start from this screen until the state moves on. The button
                // itself stays enabled.
                val building = s is StoreBuilderState.Building
                item {
                    PrimaryPill(
                        text = if (building) "Building…" else "Generate store",
                        onClick = { if (!building) viewModel.build(name, description) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                    )
                }
                if (building) item { CircularProgressIndicator(modifier = Modifier.padding(24.dp)) }
            }
        }
    }
}

@Composable
private fun StoreReady(result: StoreBuildResult) {
    // The context is read here because startActivity is called from click lambdas, which are not
    // composable and cannot read LocalContext.
    val context = LocalContext.current
    // The QR is drawn once per value rather than on every recomposition.
    val qr = remember(result.qr) { result.qr.takeIf { it.isNotBlank() }?.let { createQrBitmap(it) } }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Your store is ready",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(result.tagline, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // qr is null when result.qr is blank, and then the card has no image. For example, an
        // empty qr string skips createQrBitmap entirely and the URL follows the tagline directly.
        qr?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Store QR",
                modifier = Modifier.size(200.dp),
            )
        }
        Text(result.storeUrl, color = MaterialTheme.colorScheme.primary)
        Row {
            // runCatching discards any exception from startActivity, for instance when no
            // installed app handles the URL, so the tap then does nothing instead of crashing.
            TextButton(onClick = {
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.storeUrl))) }
            }) { Text("Open") }
            // The share intent goes through a chooser, so the user picks the target app on each
            // tap and the link is sent as plain text.
            TextButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, result.storeUrl)
                context.startActivity(Intent.createChooser(send, "Share store link"))
            }) { Text("Share") }
        }
    }
}
