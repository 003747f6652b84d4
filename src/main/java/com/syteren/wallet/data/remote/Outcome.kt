package com.syteren.wallet.data.remote

/**
 * Result of an API call. Sealed shape so the compiler enforces handling both branches at
 * the consumer site.
 */
sealed interface Outcome<out T> {
    data class Ok<T>(val data: T) : Outcome<T>

    /**
     * As Outcome<Nothing>, Err fits any Outcome<T>; code and httpStatus may be null.
     */
    data class Err(
        val message: String,
        val code: String? = null,
        val httpStatus: Int? = null,
    ) : Outcome<Nothing>
}
