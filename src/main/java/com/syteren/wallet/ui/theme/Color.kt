package com.syteren.wallet.ui.theme

import androidx.compose.ui.graphics.Color

/** The brand orange, the same as R.color.nexus_accent and the first colour of the dashboard hero. */
val nexusAccent = Color(0xFFFF8A2A)

/** Money coming in: the "Payment received" green of the collect screens. */
val incomingGreen = Color(0xFF42C98B)

/** Money going out. */
val expenseRed = Color(0xFFFF5C5C)
