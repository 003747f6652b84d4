/*
 * Holds an option's label and price as strings, both empty by default.
 */
package com.syteren.wallet.ui.screens.customisations

internal data class OptionDraft(val label: String = "", val price: String = "")
