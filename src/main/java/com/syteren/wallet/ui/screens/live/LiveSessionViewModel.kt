/*
 * Keeps the session detail screen's state in one StateFlow and reloads it from the repository
 * after every change. load must run first, because it stores the id that addItem and setStatus
 * send. Both of those call load again on success, so the items and status shown come from a fresh
 * fetch.
 */
package com.syteren.wallet.ui.screens.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Loads one live session with its items and lets the host add items and change its status. */
class LiveSessionViewModel : ViewModel() {
    private val repo = ServiceLocator.walletRepository
    private val _state = MutableStateFlow(LiveSessionUiState())
    val state = _state.asStateFlow()
    /**
     * Set by load and read by addItem and setStatus, so calls made before load send this initial
     * value.
     */
    private var sessionId = ""

    fun load(id: String) {
        sessionId = id
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            when (val r = repo.liveSessionDetail(id)) {
                is Outcome.Ok -> {
                    // Outcome.Ok data is destructured into the session and its items, and both
                    // replace the previous values.
                    val (s, items) = r.data
                    _state.value = _state.value.copy(loading = false, session = s, items = items)
                }
                is Outcome.Err -> _state.value = _state.value.copy(loading = false, error = r.message)
            }
        }
    }

    fun addItem(code: String, name: String, price: Double) {
        // Only code and name are checked, and price is passed as given.
        if (code.isBlank() || name.isBlank()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, itemError = null)
            when (val r = repo.addLiveItem(sessionId, code, name, price)) {
                is Outcome.Ok -> { _state.value = _state.value.copy(busy = false); load(sessionId) }
                is Outcome.Err -> _state.value = _state.value.copy(busy = false, itemError = r.message)
            }
        }
    }

    fun setStatus(status: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            // A failed status change reports through error, the same field load uses, rather than
            // through itemError.
            when (val r = repo.setLiveStatus(sessionId, status)) {
                is Outcome.Ok -> { _state.value = _state.value.copy(busy = false); load(sessionId) }
                is Outcome.Err -> _state.value = _state.value.copy(busy = false, error = r.message)
            }
        }
    }
}
