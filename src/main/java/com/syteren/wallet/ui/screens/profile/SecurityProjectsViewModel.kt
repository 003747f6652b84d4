/*
 * Loads device sessions, merchant projects and merchant risk into one observable state, and
 * reloads it after a session is revoked or a project is created. Each public method launches in
 * viewModelScope and returns its Job so callers can wait for it.
 */
package com.syteren.wallet.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.remote.Outcome
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SecurityProjectsViewModel : ViewModel() {
    private val repo = ServiceLocator.walletRepository

    private val _state = MutableStateFlow(SecurityProjectsState())
    val state: StateFlow<SecurityProjectsState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh(): Job =
        viewModelScope.launch {
            // Earlier lists stay visible during loading; only the old error is cleared.
            _state.value = _state.value.copy(loading = true, error = null)
            // The three calls run one after another, not in parallel.
            val sessions = repo.deviceSessions()
            val projects = repo.merchantProjects()
            val risk = repo.merchantRisk(ServiceLocator.environment.value)
            // Only the first failure's message is kept, in the order sessions, projects, risk: if
            // projects and risk both fail, the projects message is shown.
            val error = listOf(sessions, projects, risk).filterIsInstance<Outcome.Err>().firstOrNull()?.message
            // A new state is built, so any field not set here, such as createdSecret, goes back to
            // its default.
            _state.value = SecurityProjectsState(
                loading = false,
                sessions = if (sessions is Outcome.Ok) sessions.data else emptyList(),
                projects = if (projects is Outcome.Ok) projects.data else emptyList(),
                risk = (risk as? Outcome.Ok)?.data,
                error = error,
            )
        }

    fun revokeSession(id: String): Job =
        viewModelScope.launch {
            // On failure the current lists stay and only the error is set.
            when (val result = repo.revokeSession(id)) {
                is Outcome.Ok -> refresh()
                is Outcome.Err -> _state.value = _state.value.copy(error = result.message)
            }
        }

    fun createProject(slug: String): Job =
        viewModelScope.launch {
            when (val result = repo.createProject(slug, ServiceLocator.environment.value)) {
                is Outcome.Ok -> {
                    // Null if the response has no "secret_key"; otherwise leading and trailing
                    // quote characters are stripped from its text.
                    val secret = result.data["secret_key"]?.toString()?.trim('"')
                    // Wait for the reload so the new key is not overwritten by the fresh state
                    refresh().join()
                    _state.value = _state.value.copy(createdSecret = secret)
                }
                is Outcome.Err -> _state.value = _state.value.copy(error = result.message)
            }
        }
}
