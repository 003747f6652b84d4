/*
 * Keeps per-customer notes and tags plus three kinds of labelled presets (checkout, payout,
 * send-recipient) as JSON strings in one private SharedPreferences file, and exposes each
 * collection as a StateFlow. Each collection is decoded once, when the store is built, to seed its
 * flow. Every public save method normalizes its input, builds a new collection from the flow's
 * current value and passes it to a private writer. The writer sets the flow first and then queues
 * the JSON write with apply(), so collectors see the change at once while the disk copy is written
 * asynchronously.
 */
package com.syteren.wallet.data.local

import android.content.Context
import android.content.SharedPreferences
import com.syteren.wallet.data.model.CheckoutPreset
import com.syteren.wallet.data.model.CustomerInsight
import com.syteren.wallet.data.model.PayoutPreset
import com.syteren.wallet.data.model.SendRecipientPreset
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class LocalBusinessInsightsStore(context: Context) {
    /**
     * Uses the application context so the store does not keep a reference to whatever Context was
     * passed in.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("syteren_business_insights", Context.MODE_PRIVATE)
    /**
     * Unknown keys are ignored so stored JSON with extra fields still decodes instead of failing
     * and falling back to an empty collection.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Property initializers run in declaration order, so prefs and json must stay declared above
     * these loads.
     */
    private val _customerInsights = MutableStateFlow(loadCustomerInsights())
    val customerInsights: StateFlow<Map<String, CustomerInsight>> = _customerInsights.asStateFlow()

    private val _checkoutPresets = MutableStateFlow(loadCheckoutPresets())
    val checkoutPresets: StateFlow<List<CheckoutPreset>> = _checkoutPresets.asStateFlow()

    private val _payoutPresets = MutableStateFlow(loadPayoutPresets())
    val payoutPresets: StateFlow<List<PayoutPreset>> = _payoutPresets.asStateFlow()

    private val _sendRecipientPresets = MutableStateFlow(loadSendRecipientPresets())
    val sendRecipientPresets: StateFlow<List<SendRecipientPreset>> = _sendRecipientPresets.asStateFlow()

    /**
     * A blank id is silently ignored. Any existing entry for the id is replaced whole. An empty
     * note is stored as an empty note; it does not remove the entry.
     */
    fun saveCustomerInsight(customerId: String, note: String, tags: List<String>) {
        if (customerId.isBlank()) return
        // Tags are trimmed, blanks are dropped and duplicates are removed, keeping first
        // occurrence: [" vip", "vip ", ""] becomes ["vip"].
        val normalizedTags = tags.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        // Works on a copy, because the map held by the flow must not be mutated in place; a new
        // instance is what the flow publishes.
        val next = _customerInsights.value.toMutableMap()
        next[customerId] = CustomerInsight(note = note.trim(), tags = normalizedTags)
        saveCustomerInsights(next)
    }

    fun saveCheckoutPreset(label: String, branchName: String, cashierName: String) {
        val normalizedLabel = label.trim()
        val normalizedBranch = branchName.trim()
        val normalizedCashier = cashierName.trim()
        if (normalizedLabel.isBlank() || normalizedBranch.isBlank() || normalizedCashier.isBlank()) return
        val next = _checkoutPresets.value.toMutableList()
        val preset = CheckoutPreset(normalizedLabel, normalizedBranch, normalizedCashier)
        // Labels match case-insensitively, so saving "Main" overwrites an existing "main" in its
        // current slot; only new labels are appended.
        val existingIndex = next.indexOfFirst { it.label.equals(normalizedLabel, ignoreCase = true) }
        if (existingIndex >= 0) next[existingIndex] = preset else next.add(preset)
        // Keeps the last 8 entries. With 8 stored and a new label added, the oldest is dropped. An
        // overwritten preset keeps its old position, so it may still be the next one evicted.
        saveCheckoutPresets(next.takeLast(8))
    }

    fun savePayoutPreset(label: String, method: String, accountNo: String, accountName: String, bankCode: String) {
        val normalizedLabel = label.trim()
        val normalizedAccountNo = accountNo.trim()
        // Only the label and account number are required; method, account name and bank code may
        // be stored empty after trimming.
        if (normalizedLabel.isBlank() || normalizedAccountNo.isBlank()) return
        val preset = PayoutPreset(
            label = normalizedLabel,
            method = method.trim(),
            accountNo = normalizedAccountNo,
            accountName = accountName.trim(),
            bankCode = bankCode.trim()
        )
        val next = _payoutPresets.value.toMutableList()
        val existingIndex = next.indexOfFirst { it.label.equals(normalizedLabel, ignoreCase = true) }
        if (existingIndex >= 0) next[existingIndex] = preset else next.add(preset)
        savePayoutPresets(next.takeLast(8))
    }

    fun saveSendRecipientPreset(label: String, merchantRef: String, note: String) {
        val normalizedLabel = label.trim()
        val normalizedMerchantRef = merchantRef.trim()
        if (normalizedLabel.isBlank() || normalizedMerchantRef.isBlank()) return
        val preset = SendRecipientPreset(normalizedLabel, normalizedMerchantRef, note.trim())
        val next = _sendRecipientPresets.value.toMutableList()
        val existingIndex = next.indexOfFirst { it.label.equals(normalizedLabel, ignoreCase = true) }
        if (existingIndex >= 0) next[existingIndex] = preset else next.add(preset)
        // This list keeps the last 10 entries, unlike the limit of 8 used for checkout and payout
        // presets.
        saveSendRecipientPresets(next.takeLast(10))
    }

    private fun loadCustomerInsights(): Map<String, CustomerInsight> {
        val raw = prefs.getString(KEY_CUSTOMER_INSIGHTS, null) ?: return emptyMap()
        // Malformed or incompatible JSON yields an empty map rather than an exception; the next
        // save then overwrites the stored string.
        return runCatching {
            json.decodeFromString(
                MapSerializer(
                    String.serializer(),
                    CustomerInsight.serializer()
                ), raw
            )
        }.getOrDefault(emptyMap())
    }

    private fun loadCheckoutPresets(): List<CheckoutPreset> {
        val raw = prefs.getString(KEY_CHECKOUT_PRESETS, null) ?: return emptyList()
        return runCatching {
            json.decodeFromString(
                ListSerializer(CheckoutPreset.serializer()),
                raw
            )
        }.getOrDefault(emptyList())
    }

    private fun loadPayoutPresets(): List<PayoutPreset> {
        val raw = prefs.getString(KEY_PAYOUT_PRESETS, null) ?: return emptyList()
        return runCatching {
            json.decodeFromString(
                ListSerializer(PayoutPreset.serializer()),
                raw
            )
        }.getOrDefault(emptyList())
    }

    private fun loadSendRecipientPresets(): List<SendRecipientPreset> {
        val raw = prefs.getString(KEY_SEND_RECIPIENT_PRESETS, null) ?: return emptyList()
        return runCatching {
            json.decodeFromString(
                ListSerializer(SendRecipientPreset.serializer()),
                raw
            )
        }.getOrDefault(emptyList())
    }

    private fun saveCustomerInsights(value: Map<String, CustomerInsight>) {
        // The flow is updated before the write is queued. apply() reports no failure, so the flow
        // can hold data that never reached disk.
        _customerInsights.value = value
        prefs.edit().putString(
            KEY_CUSTOMER_INSIGHTS,
            json.encodeToString(
                MapSerializer(
                    String.serializer(),
                    CustomerInsight.serializer()
                ),
                value
            )
        ).apply()
    }

    private fun saveCheckoutPresets(value: List<CheckoutPreset>) {
        _checkoutPresets.value = value
        prefs.edit().putString(
            KEY_CHECKOUT_PRESETS,
            json.encodeToString(ListSerializer(CheckoutPreset.serializer()), value)
        ).apply()
    }

    private fun savePayoutPresets(value: List<PayoutPreset>) {
        _payoutPresets.value = value
        prefs.edit().putString(
            KEY_PAYOUT_PRESETS,
            json.encodeToString(ListSerializer(PayoutPreset.serializer()), value)
        ).apply()
    }

    private fun saveSendRecipientPresets(value: List<SendRecipientPreset>) {
        _sendRecipientPresets.value = value
        prefs.edit().putString(
            KEY_SEND_RECIPIENT_PRESETS,
            json.encodeToString(ListSerializer(SendRecipientPreset.serializer()), value)
        ).apply()
    }

    /**
     * These key strings are the persisted format; renaming one leaves the stored data under the
     * old key unread.
     */
    private companion object {
        const val KEY_CUSTOMER_INSIGHTS = "customer_insights"
        const val KEY_CHECKOUT_PRESETS = "checkout_presets"
        const val KEY_PAYOUT_PRESETS = "payout_presets"
        const val KEY_SEND_RECIPIENT_PRESETS = "send_recipient_presets"
    }
}
