package com.syteren.wallet.ui.screens.billing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.syteren.wallet.ui.components.PrimaryPill
import com.syteren.wallet.ui.components.ScreenHeader

/**
 * Billing hub: invoices are created among the business actions, and repeat billing lives in
 * recurring plans.
 */
@Composable
fun BillingScreen(
    onNavigateToBusiness: () -> Unit,
    onNavigateToSubscriptions: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenHeader(title = "Billing", subtitle = "Create invoices and follow up on payments.", onBack = onBack)
        BillingCard(
            title = "Invoices",
            description = "Bill a customer for goods or services and send them a payment link.",
            action = "Open business actions",
            onClick = onNavigateToBusiness,
        )
        BillingCard(
            title = "Recurring plans",
            description = "Plan subscriptions and repeat billing for regular customers.",
            action = "Open recurring plans",
            onClick = onNavigateToSubscriptions,
        )
    }
}

@Composable
private fun BillingCard(title: String, description: String, action: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge)
        Text(
            description,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        PrimaryPill(
            text = action,
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
        )
    }
}
