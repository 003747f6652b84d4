/*
 * Keeps the customisation groups for the current environment in observable state flows and loads
 * them once at construction. A failed load keeps the last list and only sets the error. save and
 * delete run in the background and call load again on success, so the list follows each change.
 */
package com.syteren.wallet.ui.screens.customisations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.CustomisationGroup
import com.syteren.wallet.data.model.CustomisationOption
import com.syteren.wallet.data.model.CustomisationType
import com.syteren.wallet.data.remote.Outcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CustomisationsViewModel : ViewModel() {
    private val repo = ServiceLocator.walletRepository
    /**
     * A getter, so each load and save uses the environment current at that moment.
     */
    private val env get() = ServiceLocator.environment.value

    private val _groups = MutableStateFlow<List<CustomisationGroup>>(emptyList())
    val groups: StateFlow<List<CustomisationGroup>> = _groups.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            // loading stays true until this call returns, whatever its outcome.
            when (val r = repo.listCustomisations(env)) {
                is Outcome.Ok -> {
                    _groups.value = r.data
                    _error.value = null
                }

                is Outcome.Err -> _error.value = r.message
            }
            _loading.value = false
        }
    }

    fun save(
        name: String,
        type: CustomisationType,
        required: Boolean,
        options: List<CustomisationOption>,
    ): Boolean {
        // A blank name is dropped without a request and without setting an error. False tells the
        // form to keep what was typed.
        if (name.isBlank()) return false
        viewModelScope.launch {
            when (val r = repo.createCustomisation(name, type, required, options, env)) {
                is Outcome.Ok -> {
                    _error.value = null; load()
                }

                is Outcome.Err -> _error.value = r.message
            }
        }
        // True only means the request was launched; a failure shows later through error.
        return true
    }

    fun delete(id: String) {
        viewModelScope.launch {
            // No environment is passed here, and a success leaves clearing the error to the
            // reload.
            when (val r = repo.deleteCustomisation(id)) {
                is Outcome.Ok -> load()
                is Outcome.Err -> _error.value = r.message
            }
        }
    }
}
