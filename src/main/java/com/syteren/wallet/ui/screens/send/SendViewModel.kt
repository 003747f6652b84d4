/*
 * Drives the send screen through one state flow: verifyRecipient goes from Verifying to Ready or
 * Error, send goes from Loading to Success or Error, and reset returns to Idle.
 */
package com.syteren.wallet.ui.screens.send

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the Send flow: verify a recipient, then send a transfer.
 */
class SendViewModel : ViewModel() {
    private val repo = ServiceLocator.walletRepository

    private val _state = MutableStateFlow<SendState>(SendState.Idle)
    val state: StateFlow<SendState> = _state.asStateFlow()

    /**
     * The getter reads the environment on each access, so the label follows the current
     * environment rather than the one at creation.
     */
    val environmentLabel: String get() = ServiceLocator.environment.value.label

    fun verifyRecipient(ref: String) {
        viewModelScope.launch {
            _state.value = SendState.Verifying
            when (val r = repo.verifyRecipient(ref)) {
                is Outcome.Ok -> {
                    // A recipient that is found but not eligible still ends in Error, so Ready is
                    // reached only when eligible is true.
                    _state.value = if (r.data.eligible) SendState.Ready(r.data)
                    else SendState.Error("This merchant cannot receive transfers right now.")
                }
                is Outcome.Err -> _state.value = SendState.Error(r.message)
            }
        }
    }

    fun send(to: String, amount: Double, note: String?) {
        viewModelScope.launch {
            _state.value = SendState.Loading
            // The environment is read when send runs, so a change made after verification applies
            // to this transfer.
            val env = ServiceLocator.environment.value
            when (val r = repo.sendTransfer(to, amount, note, env)) {
                is Outcome.Ok -> _state.value = SendState.Success(r.data)
                is Outcome.Err -> _state.value = SendState.Error(r.message)
            }
        }
    }

    fun reset() { _state.value = SendState.Idle }
}
