/*
 * Builds a cart checkout by totalling the cart lines with discount, tax and tip and writing a
 * short description. It then asks the wallet repository for a collect link and polls that link for
 * payments. Results reach the UI through one state flow, which moves through Idle, Loading,
 * Success and Error. A single shared poll job means a new checkout or a reset stops the previous
 * poll. On creation the local catalog store is refreshed from the remote product list, and catalog
 * edits go straight to that store.
 */
package com.syteren.wallet.ui.screens.collect

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.CartLine
import com.syteren.wallet.data.model.CatalogProduct
import com.syteren.wallet.data.remote.Outcome
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonArray

class CatalogCheckoutViewModel : ViewModel() {
    private val repo = ServiceLocator.walletRepository
    private val _state = MutableStateFlow<CatalogCheckoutState>(CatalogCheckoutState.Idle)
    private var pollJob: Job? = null
    val state: StateFlow<CatalogCheckoutState> = _state.asStateFlow()

    val catalog = ServiceLocator.localCatalogStore.products

    init {
        viewModelScope.launch {
            val env = ServiceLocator.environment.value
            // A failed fetch is ignored, so the catalog keeps whatever the local store already
            // holds.
            when (val r = repo.listCatalogProducts(env)) {
                is Outcome.Ok -> ServiceLocator.localCatalogStore.hydrateFrom(r.data)
                is Outcome.Err -> {}
            }
        }
    }

    val environmentLabel get() = ServiceLocator.environment.value.label

    fun createCartCheckout(
        items: List<CartLine>,
        discountPercent: Int,
        taxPercent: Int,
        tipAmount: Double,
        branchName: String,
        cashierName: String,
        orderReference: String,
    ) {
        pollJob?.cancel()
        viewModelScope.launch {
            // An empty cart fails at once, without passing through Loading.
            if (items.isEmpty()) {
                _state.value = CatalogCheckoutState.Error("Add at least one item to the cart.")
                return@launch
            }
            _state.value = CatalogCheckoutState.Loading
            // Example: lines priced 10 × 2 and 5 × 1 give a subtotal of 25; a 10% discount leaves
            // 22.5, 8% tax adds 1.8 and a tip of 2 makes the total 26.3.
            val subtotal = items.sumOf { it.item.price * it.quantity }
            // Dividing by 100.0 keeps the percentage fractional; integer division would turn
            // 10/100 into 0.
            val discount = subtotal * (discountPercent / 100.0)
            // A discount over 100% would push the base negative, so it is held at zero; the tip
            // below is likewise floored at zero.
            val discounted = (subtotal - discount).coerceAtLeast(0.0)
            val tax = discounted * (taxPercent / 100.0)
            val total = (discounted + tax + tipAmount.coerceAtLeast(0.0))
            // Only the first three lines are named, followed by the truncated marker.
            val baseDesc = items.joinToString(limit = 3, truncated = " + more") { "${it.quantity}x ${it.item.name}" }
            val extra = buildString {
                // Once any of the three is set, both Disc and Tax are written, so a 0% value can
                // appear, e.g. " | Disc 0%, Tax 8%"; the tip appears only when positive.
                if (discountPercent > 0 || taxPercent > 0 || tipAmount > 0.0) {
                    append(" | ")
                    append("Disc $discountPercent%")
                    append(", Tax $taxPercent%")
                    if (tipAmount > 0.0) append(", Tip $tipAmount")
                }
                // Blank fields are left out and commas go only between fields that are present,
                // e.g. cashier X and order 7 give " | Cashier X, Order 7".
                if (branchName.isNotBlank() || cashierName.isNotBlank() || orderReference.isNotBlank()) {
                    append(" | ")
                    if (branchName.isNotBlank()) append("Branch $branchName")
                    if (cashierName.isNotBlank()) {
                        if (branchName.isNotBlank()) append(", ")
                        append("Cashier $cashierName")
                    }
                    if (orderReference.isNotBlank()) {
                        if (branchName.isNotBlank() || cashierName.isNotBlank()) append(", ")
                        append("Order $orderReference")
                    }
                }
            }
            val desc = baseDesc + extra
            val env = ServiceLocator.environment.value
            _state.value = when (val r = repo.createCollectLink(desc, total, env)) {
                is Outcome.Ok -> {
                    val success = CatalogCheckoutState.Success(r.data)
                    // Polling starts before the state becomes Success, but its first write comes
                    // after a 3-second delay, so it lands after Success.
                    pollStatus(success)
                    success
                }
                is Outcome.Err -> CatalogCheckoutState.Error(r.message)
            }
        }
    }

    // Polls up to 40 times, every 3 seconds, until at least one payment is seen.
    private fun pollStatus(initial: CatalogCheckoutState.Success) {
        // Only the newest link is polled: an earlier poll ends here, on a new checkout or on reset.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            repeat(40) {
                delay(3000)
                when (val r = repo.paymentLinkPayments(initial.intent.id)) {
                    is Outcome.Ok -> {
                        // The count is the size of the response's "data" array; a missing key or a
                        // non-array value counts as 0.
                        val count = (r.data["data"]?.let { runCatching { it.jsonArray.size }.getOrDefault(0) } ?: 0)
                        _state.value = initial.copy(paymentCount = count)
                        // The first payment seen ends polling; after 40 tries, about two minutes,
                        // the state keeps the last value written.
                        if (count > 0) return@launch
                    }
                    is Outcome.Err -> {}
                }
            }
        }
    }

    /**
     * Cancelling first keeps a running poll from overwriting Idle with a stale Success.
     */
    fun reset() { pollJob?.cancel(); _state.value = CatalogCheckoutState.Idle }

    fun upsertProduct(product: CatalogProduct) {
        ServiceLocator.localCatalogStore.addOrUpdate(product)
    }

    fun deleteProduct(productId: String) {
        ServiceLocator.localCatalogStore.delete(productId)
    }
}
