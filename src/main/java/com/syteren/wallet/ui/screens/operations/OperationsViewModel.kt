/*
 * Loads the operations screen data for an environment and exposes it as a single StateFlow of
 * OperationsUiState. Creation starts collecting ServiceLocator.environment and reloads on each
 * emitted environment; refresh() reloads for its current value. A reload awaits the snapshot,
 * transfers and payouts in turn, then replaces the whole state.
 */
package com.syteren.wallet.ui.screens.operations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.remote.Outcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OperationsViewModel : ViewModel() {
    private val repo = ServiceLocator.walletRepository

    private val _state = MutableStateFlow(OperationsUiState())
    val state: StateFlow<OperationsUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            ServiceLocator.environment.collect { env -> refresh(env) }
        }
    }

    fun refresh() {
        viewModelScope.launch { refresh(ServiceLocator.environment.value) }
    }

    private suspend fun refresh(env: AppEnvironment) {
        // Lists from the previous load stay visible while loading; only the flag, environment and
        // error change.
        _state.value = _state.value.copy(loading = true, env = env, error = null)
        val (w, t, p) = Triple(
            repo.walletSnapshot(env),
            repo.transfers(env),
            repo.payouts(env),
        )
        // First failure among the three calls, in call order
        val err = listOf(w, t, p).filterIsInstance<Outcome.Err>().firstOrNull()?.message

        // Each failed call falls back to its default, a balance of 0.0 or an empty list, while
        // successful results still show.
        _state.value = OperationsUiState(
            loading = false,
            env = env,
            availableBalance = (w as? Outcome.Ok)?.data?.availablePhp ?: 0.0,
            transfers = (t as? Outcome.Ok)?.data.orEmpty(),
            payouts = (p as? Outcome.Ok)?.data.orEmpty(),
            error = err,
        )
    }
}
