/*
 * Pairs a numeric risk score with a level label and alert messages.
 */
package com.syteren.wallet.data.model

data class RiskSummary(
    val score: Int,
    val level: String,
    val alerts: List<String>,
)
