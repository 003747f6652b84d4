package com.syteren.wallet.ui.screens.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader
import com.syteren.wallet.ui.screens.store.ToggleCard

/** How shoppers order: the order form, pickup and delivery switches, and a way to POS sales. */
@Composable
fun OrdersScreen(
    onNavigateBack: () -> Unit,
    onNavigateToPosTransactions: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: OrdersViewModel = viewModel(),
) {
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                title = "Orders",
                subtitle = "Choose how shoppers order and how they get what they bought.",
                onBack = onNavigateBack,
            )
        }
        error?.let {
            item { InfoBanner(it, isError = true) }
            item { TextButton(onClick = viewModel::load) { Text("Retry") } }
        }
        if (loading) item { CircularProgressIndicator(modifier = Modifier.padding(8.dp)) }
        item {
            ToggleCard(
                label = "Order form",
                checked = settings.orderFormEnabled,
                onCheckedChange = { viewModel.update(orderFormEnabled = it) },
            )
        }
        item {
            ToggleCard(
                label = "Pickup",
                checked = settings.pickup,
                onCheckedChange = { viewModel.update(pickup = it) },
            )
        }
        item {
            ToggleCard(
                label = "Delivery",
                checked = settings.delivery,
                onCheckedChange = { viewModel.update(delivery = it) },
            )
        }
        item {
            PrimaryPill(
                text = "POS sales",
                onClick = onNavigateToPosTransactions,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
            )
        }
    }
}
