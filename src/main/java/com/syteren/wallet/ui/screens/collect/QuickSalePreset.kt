/*
 * Holds a named quick-sale entry whose amount is kept as text.
 */
package com.syteren.wallet.ui.screens.collect

internal data class QuickSalePreset(val label: String, val amount: String, val description: String)
