/*
 * Immutable dashboard state that starts out loading in the live environment, with no wallet, a
 * default summary and no error.
 */
package com.syteren.wallet.ui.screens.dashboard

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.MerchantToolSummary
import com.syteren.wallet.data.model.WalletSnapshot

data class DashboardUiState(
    val isLoading: Boolean = true,
    val env: AppEnvironment = AppEnvironment.LIVE,
    val businessName: String = "",
    val wallet: WalletSnapshot? = null,
    val summary: MerchantToolSummary = MerchantToolSummary(),
    val error: String? = null,
) {
    /**
     * Derived from env, so it cannot disagree with it.
     */
    val isLive: Boolean get() = env == AppEnvironment.LIVE
}
