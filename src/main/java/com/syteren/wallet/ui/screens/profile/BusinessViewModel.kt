/*
 * Exposes one state flow that refresh and export fill from repository calls made with the current
 * environment. Refresh runs on creation, and a finished export stays in state until consumeExport
 * clears it.
 */
package com.syteren.wallet.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.MerchantUser
import com.syteren.wallet.data.remote.Outcome

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BusinessViewModel : ViewModel() {
    private val _state = MutableStateFlow(BusinessUiState())
    val state: StateFlow<BusinessUiState> = _state.asStateFlow()
    /**
     * Read from the session manager on each access rather than cached.
     */
    val user: MerchantUser? get() = ServiceLocator.sessionManager.currentUser()

    init { refresh() }

    /**
     * Either outcome builds a fresh state, so any pending export is dropped, and on error the
     * previous summary is dropped too.
     */
    fun refresh(): Job = viewModelScope.launch {
        _state.value = _state.value.copy(loading = true, error = null)
        when (val outcome = ServiceLocator.walletRepository.merchantToolSummary(ServiceLocator.environment.value)) {
            is Outcome.Ok -> _state.value = BusinessUiState(loading = false, summary = outcome.data)
            is Outcome.Err -> _state.value = BusinessUiState(loading = false, error = outcome.message)
        }
    }

    fun logout() {
        viewModelScope.launch { ServiceLocator.sessionManager.logout() }
    }

    fun export(pdf: Boolean): Job = viewModelScope.launch {
        // Clearing export first leaves no earlier file in state while this one loads.
        _state.value = _state.value.copy(loading = true, error = null, export = null)
        // The pair records whether PDF was requested together with the returned bytes, and copy
        // keeps the loaded summary.
        when (val outcome = ServiceLocator.walletRepository.salesExport(ServiceLocator.environment.value, pdf)) {
            is Outcome.Ok -> _state.value = _state.value.copy(loading = false, export = pdf to outcome.data)
            is Outcome.Err -> _state.value = _state.value.copy(loading = false, error = outcome.message)
        }
    }

    /**
     * Clears the handled export so later emissions of state no longer carry the bytes.
     */
    fun consumeExport() {
        _state.value = _state.value.copy(export = null)
    }
}
