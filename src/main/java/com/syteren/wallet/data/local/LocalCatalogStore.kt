package com.syteren.wallet.data.local

import android.content.Context
import android.content.SharedPreferences
import com.syteren.wallet.data.model.CatalogProduct
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * On-device store of the seller's product catalogue, kept as JSON in SharedPreferences. Products
 * are persisted here, listed instantly, and survive process death. A remote list can replace this
 * one via hydrateFrom. Mirrors LocalCustomisationsStore.
 */
class LocalCatalogStore(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        "syteren_catalog",
        Context.MODE_PRIVATE,
    )
    private val json = Json { ignoreUnknownKeys = true }

    private val _products = MutableStateFlow(load())

    /** All locally stored products (the merchant's own catalogue), sorted by category then name. */
    val products: StateFlow<List<CatalogProduct>> = _products.asStateFlow()

    /** Replace the local list with the given remote set. */
    fun hydrateFrom(remote: List<CatalogProduct>) {
        // Stored sorted, so load() returns the list in category-then-name order without
        // re-sorting.
        save(remote.sortedWith(compareBy({ it.category }, { it.name })))
    }

    fun addOrUpdate(product: CatalogProduct) {
        val current = _products.value.toMutableList()
        val idx = current.indexOfFirst { it.id == product.id }
        if (idx >= 0) current[idx] = product else current += product
        // Re-sorted on every write, so an edited category or name moves the product to its sorted
        // place.
        save(current.sortedWith(compareBy({ it.category }, { it.name })))
    }

    fun delete(productId: String) {
        // Filtering keeps the existing order, so no re-sort is needed. An unknown id still
        // rewrites the same list.
        save(_products.value.filterNot { it.id == productId })
    }

    private fun load(): List<CatalogProduct> {
        val raw = prefs.getString(KEY_PRODUCTS, null) ?: return emptyList()
        // A missing key or undecodable JSON yields an empty list, and the next save overwrites the
        // stored value.
        return runCatching { json.decodeFromString<List<CatalogProduct>>(raw) }.getOrDefault(emptyList())
    }

    private fun save(products: List<CatalogProduct>) {
        // Collectors see the new list at once, while apply() writes to disk asynchronously.
        _products.value = products
        prefs.edit().putString(KEY_PRODUCTS, json.encodeToString(products)).apply()
    }

    private companion object {
        const val KEY_PRODUCTS = "products"
    }
}
