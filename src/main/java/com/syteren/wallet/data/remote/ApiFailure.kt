/*
 * Holds a failed call's HTTP status, optional backend error code, and message.
 */
package com.syteren.wallet.data.remote

data class ApiFailure(val httpStatus: Int, val code: String?, val message: String)
