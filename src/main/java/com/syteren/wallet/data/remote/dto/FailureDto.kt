/*
 * Serializable failure payload whose code and message decode as null when absent.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FailureDto(
    val code: String? = null,
    val message: String? = null,
)
