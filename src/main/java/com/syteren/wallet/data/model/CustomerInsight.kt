/*
 * Serializable note with a tag list; both fields default to empty.
 */
package com.syteren.wallet.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CustomerInsight(
    val note: String = "",
    val tags: List<String> = emptyList()
)
