/*
 * Keeps the live selling list screen's state in one StateFlow and fills it from the wallet
 * repository. refresh runs when the view model is created and again after each successful create.
 * It fetches the sessions and then the Facebook status, and writes both in a single state update.
 * create picks its source from the last loaded Facebook status, so it relies on a refresh that has
 * already finished.
 */
package com.syteren.wallet.ui.screens.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.FbStatus
import com.syteren.wallet.data.model.LiveSession
import com.syteren.wallet.data.remote.Outcome

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * loading and error track the list fetch, while busy and actionError track a create call, so one
 * failure does not overwrite the other's message.
 */
data class LiveUiState(
    val loading: Boolean = true,
    val sessions: List<LiveSession> = emptyList(),
    val fb: FbStatus? = null,
    val error: String? = null,
    val busy: Boolean = false,
    val actionError: String? = null
)

class LiveSellingViewModel : ViewModel() {
    private val repo = ServiceLocator.walletRepository
    private val _state = MutableStateFlow(LiveUiState())
    val state = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            val sessions = repo.liveSessions()
            val fb = repo.fbStatus()
            // A failed Facebook status leaves fb null and sets no error. Only a failed sessions
            // fetch fills error and empties the list, so Ok sessions with an Err status still
            // shows the list, with fb null.
            _state.value = _state.value.copy(
                loading = false,
                sessions = (sessions as? Outcome.Ok)?.data ?: emptyList(),
                fb = (fb as? Outcome.Ok)?.data,
                error = (sessions as? Outcome.Err)?.message
            )
        }
    }

    fun create(title: String) {
        // Blank titles, including whitespace-only ones, return without touching state.
        if (title.isBlank()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, actionError = null)
            // Sessions go out through Facebook when it is connected.
            val source = if (_state.value.fb?.connected == true) "fb" else "manual"
            // On success busy is cleared before refresh, so the new session appears only once that
            // reload completes.
            when (val r = repo.createLiveSession(title, source)) {
                is Outcome.Ok -> { _state.value = _state.value.copy(busy = false); refresh() }
                is Outcome.Err -> _state.value = _state.value.copy(busy = false, actionError = r.message)
            }
        }
    }
}
