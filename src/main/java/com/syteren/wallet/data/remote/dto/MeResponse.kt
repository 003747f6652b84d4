package com.syteren.wallet.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Response carrying the current user. `user` is optional and
 * defaults to null when absent.
 */
@Serializable
data class MeResponse(
    val user: MerchantUserDto? = null,
)
