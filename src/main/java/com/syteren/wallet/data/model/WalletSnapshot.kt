package com.syteren.wallet.data.model

/** A single snapshot of the wallet: available PHP, balances and recent activity. */
data class WalletSnapshot(
    val availablePhp: Double,
    val balances: Map<String, Double>,
    val recent: List<ActivityItem>,
)
