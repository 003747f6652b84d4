package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Error envelope `{"error":{"code":…,"message":…}}` of a non-2xx reply; a body without "error"
 * decodes with error null.
 */
@Serializable
data class ApiErrorBody(
    val error: FailureDto? = null,
)
