/*
 * Holds a payment detail screen's state: the activity item, its related refunds, a loading flag
 * and an error.
 */
package com.syteren.wallet.ui.screens.payments

import com.syteren.wallet.data.model.ActivityItem
import com.syteren.wallet.data.model.RefundPreview

internal data class PaymentDetailState(
    val loading: Boolean = true,
    val activity: ActivityItem? = null,
    val relatedRefunds: List<RefundPreview> = emptyList(),
    val error: String? = null,
)
