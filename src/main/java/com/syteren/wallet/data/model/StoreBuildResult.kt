/*
 * Bundles a built store's URL, QR string, tagline and product list together.
 */
package com.syteren.wallet.data.model

data class StoreBuildResult(
    val storeUrl: String,
    val qr: String,
    val tagline: String,
    val products: List<StoreProduct>,
)
