package com.syteren.wallet.ui.screens.customers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs the Customers screen with live data + the ability to create a customer
 * directly from the wallet. Reloads whenever the environment changes, so
 * switching it also switches which customers are listed.
 */
class CustomersViewModel : ViewModel() {
    private val repo = ServiceLocator.walletRepository

    private val _state = MutableStateFlow(CustomersUiState())
    val state: StateFlow<CustomersUiState> = _state.asStateFlow()

    init {
        // Reload on every environment change.
        viewModelScope.launch {
            // Nothing else in init loads data, so the first list arrives from this collector's
            // emissions.
            ServiceLocator.environment.collect { refresh() }
        }
    }

    val environmentLabel: String get() = ServiceLocator.environment.value.label

    fun refresh() {
        viewModelScope.launch {
            // The previous customers stay in state while loading and after an error.
            _state.value = _state.value.copy(loading = true, error = null)
            val env = ServiceLocator.environment.value
            val r = repo.customerPreviews(env)
            // A load for an environment that has since been left gives way to the newer one.
            if (env != ServiceLocator.environment.value) return@launch
            when (r) {
                is Outcome.Ok -> _state.value = _state.value.copy(loading = false, customers = r.data)
                is Outcome.Err -> _state.value = _state.value.copy(loading = false, error = r.message)
            }
        }
    }

    /** Save a new customer for the active environment. On success the list reloads. */
    fun createCustomer(name: String, email: String, phone: String) {
        // Only the name is required; email and phone pass through unchecked, and no coroutine
        // starts.
        if (name.isBlank()) {
            _state.value = _state.value.copy(createError = "Enter a customer name.")
            return
        }
        viewModelScope.launch {
            // Clearing createdName stops an earlier success showing during this attempt.
            _state.value = _state.value.copy(creating = true, createError = null, createdName = null)
            when (val r = repo.createCustomer(name, email, phone, ServiceLocator.environment.value)) {
                is Outcome.Ok -> {
                    _state.value = _state.value.copy(creating = false, createdName = name.trim())
                    // creating is already false here; the reload runs in its own coroutine and
                    // reports through loading.
                    refresh()
                }
                is Outcome.Err -> _state.value = _state.value.copy(creating = false, createError = r.message)
            }
        }
    }

    fun clearCreated() { _state.value = _state.value.copy(createError = null, createdName = null) }
}
