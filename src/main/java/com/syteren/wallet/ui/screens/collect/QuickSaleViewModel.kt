package com.syteren.wallet.ui.screens.collect

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonArray

/**
 * POS quick-sale ViewModel.
 *
 * Creates a payment link for a physical sale and polls for incoming payments.
 *
 * Polling: every 3 s × up to 40 attempts (≈2 min). Stops on first payment.
 */
class QuickSaleViewModel : ViewModel() {

    private val repo = ServiceLocator.walletRepository
    private val _state = MutableStateFlow<QuickSaleState>(QuickSaleState.Idle)
    private var pollJob: Job? = null
    val state: StateFlow<QuickSaleState> = _state.asStateFlow()

    /** Label of the current environment. */
    val environmentLabel: String get() = ServiceLocator.environment.value.label

    /**
     * Create a payment link.
     *
     * @param description  Description passed to the link.
     * @param amount       Amount of the link, or null for an open-amount link.
     */
    fun createQuickSale(description: String, amount: Double?) {
        pollJob?.cancel()
        viewModelScope.launch {
            _state.value = QuickSaleState.Loading
            val env = ServiceLocator.environment.value
            _state.value = when (
                val o = repo.createCollectLink(description, amount, env)
            ) {
                is Outcome.Ok -> {
                    val newState = QuickSaleState.Success(o.data)
                    // pollStatus only launches a coroutine whose first write follows a 3 s delay,
                    // so this Success is set before any polled copy replaces it.
                    pollStatus(newState)
                    newState
                }
                is Outcome.Err -> QuickSaleState.Error(o.message)
            }
        }
    }

    private fun pollStatus(initial: QuickSaleState.Success) {
        // Only the newest link is polled: an earlier poll ends here, on a new sale or on reset.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // 40 attempts at 3 s each give about 120 s, and a failed call still uses up one
            // attempt.
            repeat(40) {
                delay(3_000L)
                when (val r = repo.paymentLinkPayments(initial.intent.id)) {
                    is Outcome.Ok -> {
                        // .jsonArray throws if `data` isn't an array; runCatching
                        // treats that as no payments.
                        val items = r.data["data"]
                        val count = items
                            ?.let { runCatching { it.jsonArray.size }.getOrNull() }
                            ?: 0
                        // Each copy starts from initial, so count is the link's current total, not
                        // an increment. A missing or non-array field shows as 0.
                        _state.value = initial.copy(paymentCount = count)
                        // The first non-empty response ends polling, so later payments are not
                        // counted.
                        if (count > 0) return@launch
                    }
                    is Outcome.Err -> Unit   // transient error — keep polling
                }
            }
        }
    }

    fun reset() { pollJob?.cancel(); _state.value = QuickSaleState.Idle }
}
