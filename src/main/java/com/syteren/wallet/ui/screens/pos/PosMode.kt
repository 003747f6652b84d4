/*
 * Selects how the point-of-sale amount is entered: by keypad or from catalog products.
 */
package com.syteren.wallet.ui.screens.pos

enum class PosMode { KEYPAD, PRODUCTS }
