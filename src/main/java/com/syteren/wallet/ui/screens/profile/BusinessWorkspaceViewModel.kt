/*
 * Loads customer, invoice and refund previews for the current environment and publishes them as
 * one read-only state stream. Construction starts the first load. Each refresh marks loading,
 * reads the environment once, fetches the three lists in sequence, then replaces the whole state.
 * A failed list becomes empty, and a failure's message becomes the error.
 */
package com.syteren.wallet.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BusinessWorkspaceViewModel : ViewModel() {
    private val repo = ServiceLocator.walletRepository
    private val _state = MutableStateFlow(BusinessWorkspaceState())
    val state: StateFlow<BusinessWorkspaceState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() = viewModelScope.launch {
        _state.value = _state.value.copy(loading = true, error = null)
        val environment = ServiceLocator.environment.value
        val customers = repo.customerPreviews(environment)
        val invoices = repo.invoicePreviews(environment)
        val refunds = repo.refundPreviews(environment)
        // Only the first failure's message survives, checked in customers, invoices, refunds
        // order; later errors are dropped.
        val error = listOf(customers, invoices, refunds).filterIsInstance<Outcome.Err>().firstOrNull()?.message
        _state.value = BusinessWorkspaceState(
            loading = false,
            customers = (customers as? Outcome.Ok)?.data.orEmpty(),
            invoices = (invoices as? Outcome.Ok)?.data.orEmpty(),
            refunds = (refunds as? Outcome.Ok)?.data.orEmpty(),
            error = error,
        )
    }
}
