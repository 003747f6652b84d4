/*
 * Drives the top-up screen. createLink asks the wallet repository for a payment link in the
 * current environment, then publishes Loading followed by Success or Error through state. After a
 * Success, a background poll checks the link's payments and republishes Success with the payment
 * count. pollJob holds that poll, and both createLink and reset cancel it before changing state.
 */
package com.syteren.wallet.ui.screens.addfunds

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.TopUpMethod
import com.syteren.wallet.data.remote.Outcome

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonArray

class AddFundsViewModel : ViewModel() {

    private val repo =
        ServiceLocator.walletRepository

    private val _state =
        MutableStateFlow<AddFundsState>(AddFundsState.Idle)

    val state: StateFlow<AddFundsState> =
        _state.asStateFlow()

    private var pollJob: Job? = null

    /**
     * The label is read on each access, so it follows environment changes made after the ViewModel
     * is created.
     */
    val environmentLabel: String
        get() = ServiceLocator.environment.value.label

    fun createLink(
        amount: Double,
        method: TopUpMethod
    ) {

        // A new link ends the earlier link's poll, so it cannot bring back that link's Success.
        pollJob?.cancel()

        viewModelScope.launch {

            _state.value = AddFundsState.Loading

            // The environment is read once inside the coroutine, so a switch during the request
            // does not affect this link.
            val env = ServiceLocator.environment.value

            when (
                val r = repo.createTopUpLink(
                    amount,
                    method,
                    env
                )
            ) {

                is Outcome.Ok -> {

                    val success =
                        AddFundsState.Success(r.data)

                    // pollStatus only launches the poll, and its first check waits 3 s, so Success
                    // is published below before any poll update.
                    pollStatus(success)

                    _state.value = success
                }

                is Outcome.Err -> {
                    _state.value =
                        AddFundsState.Error(
                            r.message
                        )
                }
            }
        }
    }

    private fun pollStatus(
        initial: AddFundsState.Success
    ) {

        pollJob = viewModelScope.launch {

            // The poll makes at most 40 checks 3 s apart, about 120 s in total. A failed check is
            // skipped and the next one still runs.
            repeat(40) {

                delay(3000)

                when (
                    val pays =
                        repo.paymentLinkPayments(
                            initial.intent.id
                        )
                ) {

                    is Outcome.Ok -> {

                        // Number of payments received on this link (0 = still waiting or not an array).
                        val count = pays.data["data"]?.let {
                            // A missing "data" key and a non-array value both yield 0, while an
                            // array of two payments gives 2.
                            runCatching { it.jsonArray.size }.getOrNull()
                        } ?: 0

                        // Each result is rebuilt from initial, so the intent stays that of the
                        // link being polled.
                        _state.value =
                            initial.copy(
                                paymentCount = count
                            )

                        // The first nonzero count ends polling, and Success keeps that count.
                        if (count > 0) return@launch
                    }

                    is Outcome.Err -> Unit
                }
            }
        }
    }

    fun reset() {
        // Cancelling first keeps a pending poll from replacing Idle with Success.
        pollJob?.cancel()
        _state.value = AddFundsState.Idle
    }
}
