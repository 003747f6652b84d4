/*
 * Keeps the merchant's customisation groups in memory as a StateFlow and mirrors every change to
 * one JSON string in private SharedPreferences. The list is read once, when the store is built;
 * addOrUpdate and delete each build a new list and pass it to save, which publishes it to
 * collectors before the disk write is applied asynchronously.
 */
package com.syteren.wallet.data.local

import android.content.Context
import android.content.SharedPreferences
import com.syteren.wallet.data.model.CustomisationGroup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * On-device store for the merchant's customisation groups, kept as JSON in SharedPreferences.
 */
class LocalCustomisationsStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("syteren_customisations", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    private val _groups = MutableStateFlow(load())
    val groups: StateFlow<List<CustomisationGroup>> = _groups.asStateFlow()

    fun addOrUpdate(group: CustomisationGroup) {
        val current = _groups.value.toMutableList()
        // A matching id replaces the group at its current position, while an unknown id is
        // appended, so the list stays in insertion order with no sorting.
        val idx = current.indexOfFirst { it.id == group.id }
        if (idx >= 0) current[idx] = group else current.add(group)
        save(current)
    }

    fun delete(id: String) { save(_groups.value.filterNot { it.id == id }) }

    private fun load(): List<CustomisationGroup> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        // Missing, corrupt or mismatched JSON yields an empty list rather than a crash, and the
        // next save overwrites the stored value.
        return runCatching { json.decodeFromString<List<CustomisationGroup>>(raw) }.getOrDefault(emptyList())
    }

    private fun save(groups: List<CustomisationGroup>) {
        _groups.value = groups
        prefs.edit().putString(KEY, json.encodeToString(groups)).apply()
    }

    private companion object { const val KEY = "groups" }
}
