/*
 * Holds three flags; by default only pickup is on, and the order form and delivery are off.
 */
package com.syteren.wallet.data.model

data class OrderSettings(
    val orderFormEnabled: Boolean = false,
    val pickup: Boolean = true,
    val delivery: Boolean = false,
)
