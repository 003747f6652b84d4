/*
 * Drives store generation for the builder screen through one state flow. build sends the name,
 * description and current environment to the wallet repository inside the view model's scope. It
 * shows Building first, then Ready or Error depending on the outcome, and reset returns the screen
 * to Idle.
 */
package com.syteren.wallet.ui.screens.storebuilder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StoreBuilderViewModel : ViewModel() {
    private val repo = ServiceLocator.walletRepository
    /**
     * A getter rather than a stored value, so each build call uses whichever environment is
     * current at that moment.
     */
    private val env  get() = ServiceLocator.environment.value

    private val _state = MutableStateFlow<StoreBuilderState>(StoreBuilderState.Idle)
    val state: StateFlow<StoreBuilderState> = _state.asStateFlow()

    fun build(name: String, description: String) {
        // Blank input is dropped silently: the state stays where it was and no Error is shown.
        if (name.isBlank() || description.isBlank()) return
        viewModelScope.launch {
            _state.value = StoreBuilderState.Building
            when (val r = repo.generateStore(name, description, env)) {
                is Outcome.Ok  -> _state.value = StoreBuilderState.Ready(r.data)
                is Outcome.Err -> _state.value = StoreBuilderState.Error(r.message)
            }
        }
    }

    fun reset() { _state.value = StoreBuilderState.Idle }
}
