package com.syteren.wallet.ui.screens.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.local.LocalCatalogStore
import com.syteren.wallet.data.model.CatalogProduct
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.repository.WalletRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Manage the merchant's item catalog.
 *
 * The list shown comes from [LocalCatalogStore]; [refresh] fetches the catalog
 * from the repository and hydrates that store with the result.
 */
class CatalogManagerViewModel : ViewModel() {

    private val repo: WalletRepository = ServiceLocator.walletRepository
    private val store: LocalCatalogStore = ServiceLocator.localCatalogStore

    /**
     * The catalog the merchant Store screen lists, taken from the local store.
     */
    val products: StateFlow<List<CatalogProduct>> = store.products

    private val _ui = MutableStateFlow(CatalogUiState())
    val ui: StateFlow<CatalogUiState> = _ui.asStateFlow()

    init {
        // Load once, then reload whenever the environment emits.
        refresh()
        viewModelScope.launch {
            ServiceLocator.environment.collect { refresh() }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Only loading and error change here, so a save still in flight keeps its saving flag.
            _ui.value = _ui.value.copy(loading = true, error = null)
            when (val r = repo.listCatalogProducts(ServiceLocator.environment.value)) {
                is Outcome.Ok -> {
                    store.hydrateFrom(r.data)
                    _ui.value = _ui.value.copy(loading = false)
                }
                is Outcome.Err -> _ui.value = _ui.value.copy(loading = false, error = r.message)
            }
        }
    }

    fun saveProduct(name: String, category: String, price: Double): Boolean {
        // Blank names and prices of zero or below are dropped silently; no error is set and
        // nothing is sent. False tells the form to keep what was typed.
        if (name.isBlank() || price <= 0.0) return false
        viewModelScope.launch {
            _ui.value = _ui.value.copy(saving = true, error = null)
            // The trimmed name is sent, and the environment is read when the coroutine runs.
            when (val r = repo.createCatalogProduct(name.trim(), price, ServiceLocator.environment.value, category)) {
                is Outcome.Ok -> {
                    _ui.value = _ui.value.copy(saving = false)
                    // The list is refetched rather than patched locally, so it shows the
                    // repository's copy.
                    refresh()
                }
                is Outcome.Err -> _ui.value = _ui.value.copy(saving = false, error = r.message)
            }
        }
        return true
    }

    fun deleteProduct(productId: String) {
        viewModelScope.launch {
            // On failure the shown list is left as it was, and only the error is set.
            when (val r = repo.deleteCatalogProduct(productId)) {
                is Outcome.Ok -> refresh()
                is Outcome.Err -> _ui.value = _ui.value.copy(error = r.message)
            }
        }
    }
}
