/*
 * Lists three activity filter choices, each with its display label.
 */
package com.syteren.wallet.ui.screens.activity

enum class ActivityFilter(val label: String) { ALL("All"), MONEY_IN("Money in"), MONEY_OUT("Money out") }
