package com.syteren.wallet.data.model

/** A transfer recipient and whether it can receive transfers. */
data class TransferRecipient(
    val merchantId: String,
    val businessName: String,
    val eligible: Boolean,
    val status: String,
)
