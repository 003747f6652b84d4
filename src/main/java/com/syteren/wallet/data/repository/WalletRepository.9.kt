package com.syteren.wallet.data.repository

import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.CatalogProduct
import com.syteren.wallet.data.model.CustomisationGroup
import com.syteren.wallet.data.remote.SyteRenApi
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.data.remote.toFailure
import com.syteren.wallet.data.remote.toFriendlyMessage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Every call returns an Outcome. Exceptions are caught and turned into Err with a friendly
 * message, and non-2xx responses keep their message, code and HTTP status.
 */
class WalletRepository(
    private val api: SyteRenApi,
) {

    // ── Catalog ────────────────────────────────────────────────────────────────

    /** Lists the catalog products for the given environment. */
    suspend fun listCatalogProducts(env: AppEnvironment): Outcome<List<CatalogProduct>> = try {
        val resp = api.products(env.api)
        if (!resp.isSuccessful) resp.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
        else {
            val body = resp.body()
            // A body without "data" gives an empty list, not an error. If "data" or any row is not
            // the expected JSON shape, the accessor throws and the catch returns Err for the whole
            // call.
            val rows = body?.get("data")?.jsonArray
            if (rows == null) Outcome.Ok(emptyList())
            else Outcome.Ok(rows.mapNotNull { el ->
                val o = el.jsonObject
                // A row without an id or name is dropped silently rather than failing the whole
                // list.
                val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val name = o["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                // A missing or non-numeric price becomes 0.0, so the product stays listed.
                val price = o["price"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                // Category comes from the category field, else from metadata — default "Products" when unset.
                val category = o["category"]?.jsonPrimitive?.contentOrNull
                    ?: o["metadata"]?.jsonObject?.get("category")?.jsonPrimitive?.contentOrNull
                    ?: "Products"
                CatalogProduct(id = id, name = name, price = price, category = category)
            })
        }
    } catch (t: Throwable) {
        Outcome.Err(t.toFriendlyMessage())
    }

    /** Creates a catalog product, optionally filed under a category. */
    suspend fun createCatalogProduct(
        name: String,
        price: Double,
        env: AppEnvironment,
        category: String? = null,
    ): Outcome<Unit> = try {
        val body = buildJsonObject {
            put("name", name.trim())
            put("price", round2(price))
            // Currency is always sent as PHP, whatever the environment.
            put("currency", "PHP")
            // A null or blank category is omitted from the request entirely.
            if (!category.isNullOrBlank()) put("category", category.trim())
            put("environment", env.api)
        }
        val resp = api.createProduct(body)
        if (resp.isSuccessful) Outcome.Ok(Unit)
        else resp.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
    } catch (t: Throwable) {
        Outcome.Err(t.toFriendlyMessage())
    }

    /** Removes a saved catalog product by id. */
    suspend fun deleteCatalogProduct(id: String): Outcome<Unit> = try {
        // The id is trimmed before it goes into the request.
        val resp = api.deleteProduct(id.trim())
        if (resp.isSuccessful) Outcome.Ok(Unit)
        else resp.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
    } catch (t: Throwable) {
        Outcome.Err(t.toFriendlyMessage())
    }

    // ── Customisation ──────────────────────────────────────────────────────────

    /** Lists the customisation groups for the given environment. */
    suspend fun listCustomisations(env: AppEnvironment): Outcome<List<CustomisationGroup>> = try {
        val resp = api.customisations(env.api)
        if (!resp.isSuccessful) resp.toFailure().let { Outcome.Err(it.message, it.code, it.httpStatus) }
        else {
            val body = resp.body()
            val rows = body?.get("data")?.jsonArray
            if (rows == null) Outcome.Ok(emptyList())
            else Outcome.Ok(rows.mapNotNull { el -> parseCustomisation(el.jsonObject) })
        }
    } catch (t: Throwable) {
        Outcome.Err(t.toFriendlyMessage())
    }

}
