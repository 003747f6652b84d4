/*
 * Runs admin write requests as coroutines on the view model's scope and publishes their progress
 * through a single observable state. Each public method hands a repository call to run, which sets
 * a loading state, awaits the Outcome, then replaces the state with either the JSON text as
 * message or the error message. All actions share that one state, so whichever call finishes last
 * decides what is shown.
 */
package com.syteren.wallet.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.repository.WalletRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Runs the admin write actions. Each method reports the returned JSON as the
 * result message, or the error message on failure.
 */
class AdminActionsViewModel : ViewModel() {
    private val repo: WalletRepository = ServiceLocator.walletRepository

    private val _state = MutableStateFlow(AdminActionState())
    val state: StateFlow<AdminActionState> = _state.asStateFlow()

    private fun run(action: suspend () -> Outcome<JsonObject>): Job =
        viewModelScope.launch {
            // Replacing the whole state with only loading set clears any earlier message or error
            // before the new call starts.
            _state.value = AdminActionState(loading = true)
            when (val r = action()) {
                is Outcome.Ok -> _state.value = AdminActionState(
                    message = r.data.toString(),
                )
                is Outcome.Err -> _state.value = AdminActionState(error = r.message)
            }
        }

    fun customer(name: String, email: String, phone: String) = run {
        // The environment value is read when the launched coroutine runs, not when customer is
        // called.
        repo.createCustomer(name, email, phone, ServiceLocator.environment.value)
    }

    fun invoice(description: String, quantity: Double, unitAmount: Double) = run {
        repo.createInvoice(description, quantity, unitAmount, ServiceLocator.environment.value)
    }

    fun refund(paymentId: String, amount: Double?, reason: String) = run {
        repo.createRefund(paymentId, amount, reason)
    }

    fun cashier(name: String, pin: String) = run { repo.createCashier(name, pin) }

    fun apiKey(label: String) = run {
        repo.createApiKey(ServiceLocator.environment.value, label)
    }

    fun webhook(url: String) = run {
        repo.createWebhook(url, ServiceLocator.environment.value)
    }

    fun revokeApiKey(id: String) = run { repo.revokeApiKey(id) }

    fun replayWebhook(id: String) = run { repo.replayWebhook(id) }
}
