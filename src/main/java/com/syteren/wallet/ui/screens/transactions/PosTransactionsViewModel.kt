/*
 * Loads point-of-sale sales summaries for a chosen date range and exposes them as one immutable UI
 * state. Creating the view model starts a first load for the default range, and setRange stores a
 * new range key and then reloads. Each refresh sets loading, clears the old error and asks the
 * repository for the summary or an error message.
 */
package com.syteren.wallet.ui.screens.transactions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PosTransactionsViewModel : ViewModel() {
    private val repo = ServiceLocator.walletRepository

    private val _state = MutableStateFlow(PosTxUiState())
    val state: StateFlow<PosTxUiState> = _state.asStateFlow()

    /**
     * Each pair is a range key, as passed to setRange and the repository, with its display label.
     */
    val ranges: List<Pair<String, String>> = listOf("today" to "Today", "yesterday" to "Yesterday", "7d" to "7 days", "30d" to "30 days")

    init { refresh() }

    fun setRange(range: String) { _state.value = _state.value.copy(range = range); refresh() }

    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            // On failure only the error is set, so the previous summary stays visible.
            when (val r = repo.posSales(_state.value.range)) {
                is Outcome.Ok  -> _state.value = _state.value.copy(loading = false, summary = r.data)
                is Outcome.Err -> _state.value = _state.value.copy(loading = false, error = r.message)
            }
        }
    }
}
