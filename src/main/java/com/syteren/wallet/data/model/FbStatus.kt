package com.syteren.wallet.data.model

/**
 * Whether the signed-in merchant has a page connected, the connected page's
 * name and the URL used to start connecting one.
 */
data class FbStatus(
    val connected: Boolean,
    val pageName: String?,
    val loginUrl: String?,
)
