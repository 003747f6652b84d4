/*
 * Serializable group of customisation options with a raw type string; required defaults to false.
 */
package com.syteren.wallet.data.model

import kotlinx.serialization.Serializable

/**
 * typeEnum parses type on every read; matching is case-sensitive.
 */
@Serializable
data class CustomisationGroup(
    val id: String,
    val name: String,
    val type: String,
    val required: Boolean = false,
    val options: List<CustomisationOption> = emptyList()
) {
    // Unknown type names fall back to RADIO
    val typeEnum: CustomisationType get() = try { CustomisationType.valueOf(type) } catch (e: Throwable) { CustomisationType.RADIO }
}
