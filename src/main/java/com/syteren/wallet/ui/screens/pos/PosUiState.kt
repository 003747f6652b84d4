/*
 * Holds the point-of-sale screen state and derives the charge total from it. The total starts from
 * the cart subtotal or the keypad amount, then adds tax and tip, subtracts the discount and adds
 * the surcharge.
 */
package com.syteren.wallet.ui.screens.pos

import com.syteren.wallet.data.model.CatalogProduct
import com.syteren.wallet.data.model.CustomerPreview
import com.syteren.wallet.data.model.PosCartLine
import com.syteren.wallet.data.model.PosDelivery

data class PosUiState(
    val mode: PosMode = PosMode.KEYPAD,
    // keypad entry (cents)
    val amountCents: Long = 0,
    val description: String = "",
    // catalog cart
    val cart: List<PosCartLine> = emptyList(),
    // delivery
    val delivery: PosDelivery = PosDelivery.SCAN_TO_PAY,
    // modifiers
    val discount: Double = 0.0,
    val surchargePct: Double = 0.0,
    val tipAmount: Double = 0.0,
    val taxPct: Double = 0.0,
    // products browser
    val products: List<CatalogProduct> = emptyList(),
    val productsLoading: Boolean = false,
    // charge-to-customer (null = none selected)
    val customers: List<CustomerPreview> = emptyList(),
    val selectedCustomer: CustomerPreview? = null,
    // result
    val charge: PosCharge = PosCharge.Idle,
) {
    val keypadAmount: Double get() = amountCents / 100.0
    val cartSubtotal: Double get() = cart.sumOf { it.lineTotal }
    /** Cart wins over keypad entry. */
    val chargeable: Double get() = if (cart.isNotEmpty()) cartSubtotal else keypadAmount
    /**
     * Tax is taken on the chargeable amount alone, so it never applies to the tip.
     */
    val taxAmount: Double get() = chargeable * taxPct / 100.0
    val grandTotal: Double
        get() {
            // Example: chargeable 100, taxPct 10 and tip 5 give base 115, discount 15 leaves 100,
            // and surchargePct 3 adds 3 for a total of 103.
            val base = chargeable + taxAmount + tipAmount
            // Clamped so a discount larger than the base yields zero rather than a negative total.
            val afterDiscount = (base - discount).coerceAtLeast(0.0)
            val surcharge = surchargePct * afterDiscount / 100.0
            return afterDiscount + surcharge
        }
}
