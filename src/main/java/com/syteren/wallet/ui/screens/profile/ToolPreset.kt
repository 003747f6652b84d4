/*
 * A labelled set of three string values, each defaulting to empty.
 */
package com.syteren.wallet.ui.screens.profile

internal data class ToolPreset(
    val label: String,
    val primary: String = "",
    val secondary: String = "",
    val third: String = "",
)
