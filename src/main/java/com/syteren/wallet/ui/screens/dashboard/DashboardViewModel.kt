/*
 * Loads the dashboard for the current live or test environment and publishes the result as one
 * immutable UI state through a read-only flow. Each load first marks the state as loading and
 * clears any error. It then fetches the wallet snapshot and the merchant tool summary in parallel.
 * If the environment is still the same afterwards, it replaces the state with the new data.
 */
package com.syteren.wallet.ui.screens.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.MerchantToolSummary
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.repository.WalletRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DashboardViewModel : ViewModel() {
    private val repo: WalletRepository = ServiceLocator.walletRepository

    private val _state = MutableStateFlow(DashboardUiState())
    val state: StateFlow<DashboardUiState> = _state.asStateFlow()

    init {
        // Reload whenever the environment (live/test) changes.
        viewModelScope.launch {
            ServiceLocator.environment.collect { env -> refresh(env) }
        }
    }

    /**
     * Only writes the shared environment; the reload itself comes from the collector in init.
     */
    fun setLive(isLive: Boolean) {
        ServiceLocator.environment.value = if (isLive) AppEnvironment.LIVE else AppEnvironment.TEST
    }

    /**
     * Reloads for whichever environment is current at call time, so it can overlap with a load
     * started by the collector.
     */
    fun refresh() {
        viewModelScope.launch { refresh(ServiceLocator.environment.value) }
    }

    private suspend fun refresh(env: AppEnvironment) {
        val current = _state.value
        _state.value = current.copy(
            isLoading = true,
            env = env,
            businessName = ServiceLocator.sessionManager.currentUser()?.businessName ?: "",
            error = null,
        )

        // Both requests start before either is awaited, so they run concurrently; awaiting the
        // wallet first does not delay the summary.
        val wallet = viewModelScope.async { repo.walletSnapshot(env) }
        val summary = viewModelScope.async { repo.merchantToolSummary(env) }
        val walletResult = wallet.await()
        val summaryResult = summary.await()
        // If both fail, the wallet's message wins because it is listed first; the error stays null
        // only when both succeed.
        val firstError = listOf(walletResult, summaryResult)
            .filterIsInstance<Outcome.Err>()
            .firstOrNull()
            ?.message
        // A load for an environment that has since been left gives way to the newer one.
        if (env != ServiceLocator.environment.value) return

        // The state is rebuilt rather than copied: a failed wallet becomes null, and a failed
        // summary falls back to an empty MerchantToolSummary().
        _state.value = DashboardUiState(
            isLoading = false,
            env = env,
            businessName = ServiceLocator.sessionManager.currentUser()?.businessName ?: "",
            wallet = (walletResult as? Outcome.Ok)?.data,
            summary = (summaryResult as? Outcome.Ok)?.data ?: MerchantToolSummary(),
            error = firstError,
        )
    }
}
