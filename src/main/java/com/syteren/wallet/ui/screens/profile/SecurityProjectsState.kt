/*
 * Immutable UI state for device sessions, merchant projects and a risk summary; it starts loading
 * with empty lists and no risk, error or createdSecret.
 */
package com.syteren.wallet.ui.screens.profile

import com.syteren.wallet.data.model.DeviceSession
import com.syteren.wallet.data.model.MerchantProject
import com.syteren.wallet.data.model.RiskSummary

data class SecurityProjectsState(
    val loading: Boolean = true,
    val sessions: List<DeviceSession> = emptyList(),
    val projects: List<MerchantProject> = emptyList(),
    val risk: RiskSummary? = null,
    val error: String? = null,
    val createdSecret: String? = null,
)
