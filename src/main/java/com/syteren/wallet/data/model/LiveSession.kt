package com.syteren.wallet.data.model

/**
 * One live selling session.
 * [captureSource] names the capture mode the session was started in.
 */
data class LiveSession(
    val id: String,
    val title: String,
    val status: String,
    val captureSource: String,
    val itemCount: Int = 0,
)
