/*
 * Holds a customer's id and name, with optional email and phone.
 */
package com.syteren.wallet.data.model

data class CustomerPreview(
    val id: String,
    val name: String,
    val email: String?,
    val phone: String?
)
