/*
 * Loads order settings from the wallet repository and lets the screen change them, exposing
 * settings, a loading flag and an error message as read-only flows. Loading starts on
 * construction. update() replaces the settings locally at once, then again with whatever the save
 * returns. Both calls clear the error on success and store the repository's message on failure.
 */
package com.syteren.wallet.ui.screens.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.OrderSettings
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.repository.WalletRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OrdersViewModel : ViewModel() {
    private val repo: WalletRepository = ServiceLocator.walletRepository
    /**
     * A getter, so each repository call reads the environment current at that moment rather than
     * the one at construction.
     */
    private val env: AppEnvironment get() = ServiceLocator.environment.value

    private val _settings = MutableStateFlow(OrderSettings())
    val settings: StateFlow<OrderSettings> = _settings.asStateFlow()
    private val _loading = MutableStateFlow(true); val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null); val error: StateFlow<String?> = _error.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            // The loading flag is only raised and lowered here, so update() never shows loading.
            _loading.value = true
            when (val r = repo.orderSettings(env)) {
                is Outcome.Ok -> { _settings.value = r.data; _error.value = null }
                is Outcome.Err -> _error.value = r.message
            }
            _loading.value = false
        }
    }

    /** Optimistic update: set the flags locally, then save them. */
    fun update(
        orderFormEnabled: Boolean = _settings.value.orderFormEnabled,
        pickup: Boolean = _settings.value.pickup,
        delivery: Boolean = _settings.value.delivery,
    ) {
        // The parameters default to the current flags, so update(pickup = false) keeps the other
        // two; if the save fails, this local value stays.
        _settings.value = OrderSettings(orderFormEnabled, pickup, delivery)
        viewModelScope.launch {
            when (val r = repo.updateOrderSettings(env, orderFormEnabled, pickup, delivery)) {
                is Outcome.Ok -> { _settings.value = r.data; _error.value = null }
                is Outcome.Err -> _error.value = r.message
            }
        }
    }
}
