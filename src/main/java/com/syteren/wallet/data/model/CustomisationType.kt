package com.syteren.wallet.data.model

/** The kind of input used for a customisation group, with its display label. */
enum class CustomisationType(val label: String) {
    /** Pick exactly one option. */
    RADIO("Single choice"),

    /** Pick any number of options. */
    CHECKBOX("Multiple choice"),

    /** Pick one option from a dropdown. */
    DROPDOWN("Dropdown"),

    /** Free-text entry. */
    TEXT("Text input"),
}
