/*
 * Request body for login: email, password and a role sent under the JSON key "as", which defaults
 * to "merchant" when none is given.
 */
package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    @SerialName("as") val asRole: String = "merchant",
)
