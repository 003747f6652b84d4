package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Identity DTO carried by [MeResponse]. Only `id` and `email` are
 * required; every other field falls back to its default when missing.
 */
@Serializable
data class MerchantUserDto(
    val type: String? = null,
    val id: String,
    val email: String,
    @SerialName("email_verified")
    val emailVerified: Boolean = false,
    @SerialName("business_name")
    val businessName: String? = null,
    val status: String? = null,
    val stage: String? = null,
    @SerialName("dashboard_env")
    val dashboardEnv: String? = null,
)
