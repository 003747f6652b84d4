package com.syteren.wallet.ui.screens.withdraw

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.PayoutMethod
import com.syteren.wallet.data.remote.Outcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the Withdraw flow: create a payout to GCash or a bank account.
 */
class WithdrawViewModel : ViewModel() {
    private val repo = ServiceLocator.walletRepository

    private val _state = MutableStateFlow<WithdrawState>(WithdrawState.Idle)
    val state: StateFlow<WithdrawState> = _state.asStateFlow()

    /**
     * The getter re-reads the environment on each access.
     */
    val environmentLabel: String get() = ServiceLocator.environment.value.label

    fun withdraw(amount: Double, method: PayoutMethod, destination: Map<String, String>) {
        viewModelScope.launch {
            _state.value = WithdrawState.Loading
            // The payout goes to the environment current at the time of the call.
            when (val r = repo.createPayout(amount, method, destination, ServiceLocator.environment.value)) {
                is Outcome.Ok -> _state.value = WithdrawState.Success(r.data)
                is Outcome.Err -> _state.value = WithdrawState.Error(r.message)
            }
        }
    }
}
