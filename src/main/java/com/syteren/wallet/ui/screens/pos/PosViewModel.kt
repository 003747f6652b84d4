/*
 * Drives a point-of-sale screen from one StateFlow of PosUiState that holds the keypad amount,
 * cart, adjustments, catalog, customers and charge progress. Every UI action replaces that state
 * with a modified copy through update. charge() takes one snapshot of the state, turns it into
 * line items and sends it to the repository. For scan-to-pay sales it then renders a QR bitmap and
 * starts a polling coroutine, which can later mark the result as paid. The default delivery choice
 * is read from SharedPreferences when the view model is built and written back only on request.
 */
package com.syteren.wallet.ui.screens.pos

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.CatalogProduct
import com.syteren.wallet.data.model.CustomerPreview
import com.syteren.wallet.data.model.PosCartLine
import com.syteren.wallet.data.model.PosDelivery
import com.syteren.wallet.data.remote.Outcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Point of Sale view model. Loads the product catalog and the customer previews for the
 * active environment into the state; builds a cart; charges it through the repository;
 * renders a QR bitmap for SCAN_TO_PAY and polls the payment status until it is paid.
 * `environmentLabel` is published for the chip.
 *
 * Suspend repo calls run in viewModelScope; the QR bitmap is generated on Dispatchers.Default.
 */
class PosViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = ServiceLocator.walletRepository

    /**
     * The only key read or written in this preferences file here is KEY_DELIVERY.
     */
    private val prefs = app.getSharedPreferences("syteren_pos", Context.MODE_PRIVATE)

    /**
     * This getter reads the current environment on each access, so the label follows environment
     * changes without being cached.
     */
    val environmentLabel: String get() = ServiceLocator.environment.value.label

    /**
     * The initial state calls loadDelivery(), which reads prefs, so prefs must be declared above
     * this line to be initialized first.
     */
    private val _state = MutableStateFlow(PosUiState(delivery = loadDelivery()))
    val state: StateFlow<PosUiState> = _state.asStateFlow()

    init {
        loadProducts()
        loadCustomers()
        // Reload catalog and customers for every environment the flow emits.
        viewModelScope.launch {
            // Each emission launches fresh loads in their own coroutines, and earlier loads are
            // not cancelled, so their results land in whatever order they finish.
            ServiceLocator.environment.collect { loadProducts(); loadCustomers() }
        }
    }

    // Selects the customer the sale is billed to.
    fun selectCustomer(c: CustomerPreview?) = _state.update { it.copy(selectedCustomer = c) }

    private fun loadCustomers() {
        viewModelScope.launch {
            // On Err the previous customer list stays in the state unchanged.
            when (val r = repo.customerPreviews(ServiceLocator.environment.value)) {
                is Outcome.Ok -> _state.update { it.copy(customers = r.data) }
                is Outcome.Err -> Unit
            }
        }
    }

    // --- Keypad (amount in cents) -------------------------------------------

    fun pressDigit(d: Int) {
        // Shifts the amount one decimal place and appends the digit: 1253 cents plus digit 4 gives
        // 12534. A press that would go past 99,999,999 cents is ignored.
        val next = _state.value.amountCents * 10 + d
        if (next <= 99_999_999L) _state.update { it.copy(amountCents = next) }
    }

    /**
     * Integer division drops the last digit: 12534 becomes 1253, and 0 stays 0.
     */
    fun backspace() = _state.update { it.copy(amountCents = it.amountCents / 10) }

    fun clearAmount() = _state.update { it.copy(amountCents = 0L) }

    /**
     * Descriptions longer than 255 characters are cut to their first 255.
     */
    fun setDescription(s: String) = _state.update { it.copy(description = s.take(255)) }

    // --- Mode + adjustments --------------------------------------------------

    fun setMode(m: PosMode) = _state.update { it.copy(mode = m) }

    /**
     * Negative values become 0 here and in setTip, with no upper bound. Surcharge and tax
     * percentages are instead clamped to 0..100.
     */
    fun setDiscount(amount: Double) = _state.update { it.copy(discount = amount.coerceAtLeast(0.0)) }

    fun setSurcharge(pct: Double) = _state.update { it.copy(surchargePct = pct.coerceIn(0.0, 100.0)) }

    fun setTip(amount: Double) = _state.update { it.copy(tipAmount = amount.coerceAtLeast(0.0)) }

    fun setTax(pct: Double) = _state.update { it.copy(taxPct = pct.coerceIn(0.0, 100.0)) }

    fun setDelivery(d: PosDelivery, asDefault: Boolean) {
        // The choice is saved only when asDefault is true, and apply() writes asynchronously. The
        // state changes either way.
        if (asDefault) prefs.edit().putString(KEY_DELIVERY, d.name).apply()
        _state.update { it.copy(delivery = d) }
    }

    // --- Cart ----------------------------------------------------------------

    fun addProduct(p: CatalogProduct) = _state.update { s ->
        val idx = s.cart.indexOfFirst { it.id == p.id }
        // The line id is the product id, so each product has at most one line. Adding it again
        // raises that line's quantity by one, and any add switches the mode to PRODUCTS.
        val cart = s.cart.toMutableList()
        if (idx >= 0) cart[idx] = cart[idx].copy(quantity = cart[idx].quantity + 1)
        else cart.add(
            PosCartLine(
                id = p.id,
                productId = p.id,
                description = p.name,
                quantity = 1,
                unitAmount = p.price,
            ),
        )
        s.copy(cart = cart, mode = PosMode.PRODUCTS)
    }

    fun changeQty(lineId: String, delta: Int) = _state.update { s ->
        val cart = s.cart.mapNotNull { l ->
            if (l.id != lineId) l else {
                // A quantity that reaches 0 or below drops the line: quantity 1 with delta -1
                // removes it. An unknown lineId leaves the cart as it was.
                val q = l.quantity + delta
                if (q <= 0) null else l.copy(quantity = q)
            }
        }
        s.copy(cart = cart)
    }

    fun removeLine(lineId: String) = _state.update { it.copy(cart = it.cart.filterNot { l -> l.id == lineId }) }

    fun clearCart() = _state.update {
        // The adjustments are reset along with the cart. The keypad amount, description, customer
        // and charge state are kept.
        it.copy(cart = emptyList(), discount = 0.0, surchargePct = 0.0, tipAmount = 0.0, taxPct = 0.0)
    }

    fun resetCharge() = _state.update { it.copy(charge = PosCharge.Idle) }

    /** Start a fresh sale. The catalog, the customer list and the delivery choice are kept. */
    fun newSale() = _state.update {
        // Every field not passed here, including charge, returns to the PosUiState constructor
        // default.
        PosUiState(delivery = it.delivery, products = it.products, customers = it.customers)
    }

    // --- Charge ---------------------------------------------------------------

    fun charge() {
        // The state is read once. The request and the later QR and polling decisions all use this
        // snapshot, so edits made while a charge runs do not reach it.
        val s = _state.value
        // With an empty cart the sale becomes a single quick line for the keypad amount, labelled
        // with the description or "Quick Sale" if the description is blank.
        val base = if (s.cart.isNotEmpty()) s.cart
        else listOf(
            PosCartLine(
                id = "quick",
                productId = null,
                description = s.description.ifBlank { "Quick Sale" },
                quantity = 1,
                unitAmount = s.keypadAmount,
            ),
        )
        // Tax and tip are sent as extra lines only when positive. Discount and surcharge go to
        // posCharge as separate arguments and are left out of this total.
        val lines = base +
            (if (s.taxAmount > 0) listOf(
                PosCartLine(
                    id = "tax",
                    productId = null,
                    description = "Tax (${s.taxPct.toInt()}%)",
                    quantity = 1,
                    unitAmount = s.taxAmount,
                ),
            ) else emptyList()) +
            (if (s.tipAmount > 0) listOf(
                PosCartLine(
                    id = "tip",
                    productId = null,
                    description = "Tip",
                    quantity = 1,
                    unitAmount = s.tipAmount,
                ),
            ) else emptyList())
        val total = lines.sumOf { it.lineTotal }
        // A total below 1 sets an Error state and returns without launching a request.
        if (total < 1) { _state.update { it.copy(charge = PosCharge.Error("Enter an amount of at least \u20b11.")) }; return }

        viewModelScope.launch {
            _state.update { it.copy(charge = PosCharge.Loading) }
            // Zero discount or surcharge is sent as null through takeIf.
            val r = repo.posCharge(
                lines = lines,
                method = "instapay_qr",
                discountAmount = s.discount.takeIf { it > 0 },
                serviceChargePct = s.surchargePct.takeIf { it > 0 },
                customerId = s.selectedCustomer?.id,
                note = s.description,
                env = ServiceLocator.environment.value,
            )
            when (r) {
                is Outcome.Err -> _state.update { it.copy(charge = PosCharge.Error(r.message)) }
                is Outcome.Ok -> {
                    val res = r.data
                    // A QR code is made only for SCAN_TO_PAY with a non-blank checkout URL. It is
                    // rendered on Dispatchers.Default to keep the bitmap loop off the main thread.
                    val qr = if (s.delivery == PosDelivery.SCAN_TO_PAY && !res.checkoutUrl.isNullOrBlank())
                        withContext(Dispatchers.Default) { generateQr(res.checkoutUrl) } else null
                    _state.update { it.copy(charge = PosCharge.Result(res, s.delivery, qr, paid = false)) }
                    // Polling starts only for scan-to-pay results that carry a paymentId.
                    if (s.delivery == PosDelivery.SCAN_TO_PAY && res.paymentId != null) pollPayment(res.paymentId)
                }
            }
        }
    }

    private fun pollPayment(id: String) {
        viewModelScope.launch {
            // Up to 40 checks, 3 s apart.
            repeat(40) {
                delay(3000L)
                // An Err result or null data skips to the next attempt, so polling can stop after
                // about 120 seconds without any change to the state.
                val status = (repo.paymentStatus(id) as? Outcome.Ok)?.data?.lowercase() ?: return@repeat
                if (status in PAID_STATUSES) {
                    // The paid flag is set only while the charge is still this payment's Result.
                    // After a reset to Idle or a newer charge the state is left as is.
                    _state.update { cur ->
                        (cur.charge as? PosCharge.Result)?.takeIf { it.result.paymentId == id }
                            ?.let { cur.copy(charge = it.copy(paid = true)) } ?: cur
                    }
                    // Returning here ends the polling loop after the first paid status.
                    return@launch
                }
            }
        }
    }

    // --- Catalog loading ------------------------------------------------------

    private fun loadProducts() {
        viewModelScope.launch {
            // productsLoading is cleared on both outcomes, so a failed load keeps the previous
            // product list.
            _state.update { it.copy(productsLoading = true) }
            when (val r = repo.listCatalogProducts(ServiceLocator.environment.value)) {
                is Outcome.Ok -> {
                    // Keep a local copy of the loaded catalog.
                    ServiceLocator.localCatalogStore.hydrateFrom(r.data)
                    _state.update { it.copy(products = r.data, productsLoading = false) }
                }
                is Outcome.Err -> _state.update { it.copy(productsLoading = false) }
            }
        }
    }

    // --- Persistence -----------------------------------------------------------

    private fun loadDelivery(): PosDelivery = runCatching {
        // A missing or unknown stored name makes valueOf throw. runCatching catches it, and the
        // result falls back to SCAN_TO_PAY.
        PosDelivery.valueOf(prefs.getString(KEY_DELIVERY, null).orEmpty())
    }.getOrDefault(PosDelivery.SCAN_TO_PAY)

    /** Render a QR bitmap (black on white, quiet zone) for [value]. */
    private fun generateQr(value: String): Bitmap {
        val size = 560
        // The matrix is requested at 560 by 560, so each bit maps to exactly one pixel of the
        // bitmap.
        val matrix = MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size)
        for (y in 0 until size) for (x in 0 until size) {
            // The pixel array is row-major, so pixel (x, y) sits at index y * size + x.
            pixels[y * size + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    private companion object {
        const val KEY_DELIVERY = "default_delivery"
        /**
         * Statuses are lowercased before this lookup, so "PAID" and "Paid" match as well.
         */
        val PAID_STATUSES = setOf("succeeded", "paid", "completed")
    }
}
