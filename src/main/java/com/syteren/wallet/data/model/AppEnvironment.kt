package com.syteren.wallet.data.model

/**
 * from() matches the api string exactly and case-sensitively; label is not consulted.
 */
enum class AppEnvironment(val api: String, val label: String) {
    TEST("test", "Test"),
    LIVE("live", "Live");

    companion object {
        /** Unknown or missing values fall back to [TEST]. */
        fun from(value: String?): AppEnvironment =
            values().firstOrNull { it.api == value } ?: TEST
    }
}
