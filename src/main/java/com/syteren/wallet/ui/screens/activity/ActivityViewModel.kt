/*
 * Loads recent wallet activity for the selected environment and publishes it as a read-only
 * StateFlow. It reloads whenever the environment flow emits, and also on refresh.
 */
package com.syteren.wallet.ui.screens.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.remote.Outcome
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ActivityViewModel : ViewModel() {
    private val repo = ServiceLocator.walletRepository

    private val _state = MutableStateFlow(ActivityUiState())
    val state: StateFlow<ActivityUiState> = _state.asStateFlow()

    init {
        // The collector runs loadFor to completion before handling the next environment value.
        viewModelScope.launch { ServiceLocator.environment.collect { env -> loadFor(env) } }
    }

    /**
     * This launch is separate from the collector, so its load can overlap one started there, and
     * whichever finishes last sets the state.
     */
    fun refresh() { viewModelScope.launch { loadFor(ServiceLocator.environment.value) } }

    private suspend fun loadFor(env: AppEnvironment) {
        // copy keeps the old items, so earlier items stay visible while loading and after an
        // error.
        _state.value = _state.value.copy(loading = true, env = env, error = null)
        when (val r = repo.walletSnapshot(env)) {
            is Outcome.Ok  -> _state.value = _state.value.copy(loading = false, items = r.data.recent)
            is Outcome.Err -> _state.value = _state.value.copy(loading = false, error = r.message)
        }
    }
}
