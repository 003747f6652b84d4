/*
 * Holds a decoded login reply; every field has a default, so absent keys leave false or null, and
 * "twofa_required" maps onto twoFactorRequired.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val ok: Boolean = false,
    val status: String? = null,
    val redirect: String? = null,
    @SerialName("twofa_required") val twoFactorRequired: Boolean = false,
    val challenge: String? = null,
)
