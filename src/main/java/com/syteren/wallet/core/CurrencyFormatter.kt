package com.syteren.wallet.core

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Formats monetary values in Philippine Peso (₱) to two decimal places.
 * This formatter is intentionally not locale-dependent — it always uses
 * US-style grouping (comma thousands, period decimal).
 */
object CurrencyFormatter {

    /**
     * Fixed US symbols: 1234.5 becomes "1,234.50" on any device locale.
     */
    private val symbols = DecimalFormatSymbols(Locale.US)
    /**
     * DecimalFormat defaults to HALF_EVEN, so 0.125 formats as "0.12".
     */
    private val formatter = DecimalFormat("#,##0.00", symbols)

    /** Peso sign used as a prefix throughout the app. */
    const val PESO = "₱"

    /**
     * Formats [amount] as `₱1,234.56`.
     *
     * @param amount  The value to format.
     * @param withSymbol  Whether to prepend the ₱ symbol (default true).
     */
    fun format(amount: Double, withSymbol: Boolean = true): String {
        // Negatives keep their sign after the symbol: -5.0 gives "₱-5.00".
        val body = formatter.format(amount)
        return if (withSymbol) "$PESO$body" else body
    }

    /**
     * Formats the absolute value of [amount] with the ₱ symbol, prefixed
     * with `+ ` when [incoming] and with `− ` otherwise.
     */
    fun signed(amount: Double, incoming: Boolean): String {
        val prefix = if (incoming) "+ " else "− "
        // The sign comes only from incoming: signed(-50.0, true) gives "+ ₱50.00".
        return prefix + format(kotlin.math.abs(amount))
    }
}
