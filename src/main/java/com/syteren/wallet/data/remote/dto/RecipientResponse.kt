/*
 * Wraps one RecipientDto under a "recipient" key for kotlinx serialization.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Decoding fails if the "recipient" field is absent, since it has no default.
 */
@Serializable
data class RecipientResponse(
    val recipient: RecipientDto,
)
