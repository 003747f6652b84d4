package com.syteren.wallet.ui.screens.billing

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.CallReceived
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Tune

/** The icons the billing screens name, drawn from the Material rounded set. */
internal object NexusIcons {
    val Back = Icons.AutoMirrored.Rounded.ArrowBack
    val Admin = Icons.Rounded.AdminPanelSettings
    val History = Icons.Rounded.History
    val Receive = Icons.AutoMirrored.Rounded.CallReceived
    val Lead = Icons.Rounded.Schedule
    val Controls = Icons.Rounded.Tune
}
