/*
 * Immutable project record; slug and secretLast4 may be null, the other fields are required.
 */
package com.syteren.wallet.data.model

data class MerchantProject(
    val id: String,
    val slug: String?,
    val environment: String,
    val enabled: Boolean,
    val secretLast4: String?,
)
