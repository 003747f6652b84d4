/*
 * Immutable user record with no defaults and no nullable fields; dashboardEnv holds an
 * AppEnvironment value.
 */
package com.syteren.wallet.data.model

data class MerchantUser(
    val id: String,
    val email: String,
    val businessName: String,
    val status: String,
    val stage: String,
    val emailVerified: Boolean,
    val dashboardEnv: AppEnvironment,
)
