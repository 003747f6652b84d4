/*
 * Loads and creates merchant invoices through the wallet repository for the current environment
 * and exposes the result as one state flow. Every environment emission calls refresh, and a
 * successful createInvoice calls it again. clearCreated resets the create result once it has been
 * shown.
 */
package com.syteren.wallet.ui.screens.invoices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class InvoicesViewModel : ViewModel() {
    private val repo = ServiceLocator.walletRepository
    private val _state = MutableStateFlow(InvoicesUiState())
    val state: StateFlow<InvoicesUiState> = _state.asStateFlow()

    init {
        // Each environment emission reloads the list for as long as the view model lives.
        viewModelScope.launch { ServiceLocator.environment.collect { refresh() } }
    }

    val environmentLabel: String get() = ServiceLocator.environment.value.label

    fun refresh() {
        viewModelScope.launch {
            // Calls can overlap, and a stale load's result is dropped, so loading stays true until
            // the newest load ends.
            _state.value = _state.value.copy(loading = true, error = null)
            val env = ServiceLocator.environment.value
            val r = repo.listInvoices(env)
            // A load for an environment that has since been left gives way to the newer one.
            if (env != ServiceLocator.environment.value) return@launch
            when (r) {
                is Outcome.Ok -> _state.value = _state.value.copy(loading = false, invoices = r.data)
                is Outcome.Err -> _state.value = _state.value.copy(loading = false, error = r.message)
            }
        }
    }

    fun createInvoice(description: String, amount: Double) {
        // Amounts below 1.0, such as 0.5, return with no state change and no error.
        if (amount < 1.0) return
        viewModelScope.launch {
            _state.value = _state.value.copy(creating = true, createError = null, lastCreated = null)
            when (val r = repo.createInvoice(description, amount, ServiceLocator.environment.value)) {
                is Outcome.Ok -> { _state.value = _state.value.copy(creating = false, lastCreated = r.data); refresh() }
                is Outcome.Err -> _state.value = _state.value.copy(creating = false, createError = r.message)
            }
        }
    }

    /**
     * Leaves creating as it is.
     */
    fun clearCreated() { _state.value = _state.value.copy(createError = null, lastCreated = null) }
}
