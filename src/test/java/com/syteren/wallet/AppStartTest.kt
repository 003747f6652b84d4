/*
 * Checks app start under the project's test runner: the application class, its services and
 * exactly one unique monitor job. It also checks the catalog store's ordering and that its
 * contents reach a new instance.
 */
package com.syteren.wallet

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.syteren.wallet.data.local.LocalCatalogStore
import com.syteren.wallet.data.model.CatalogProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class AppStartTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun appStartsWithItsServicesAndMonitor() {
        assertTrue(app is SyteRenApp)
        assertNotNull(ServiceLocator.sessionManager)
        val monitor = WorkManager.getInstance(app).getWorkInfosForUniqueWork("wallet-monitor").get()
        assertEquals(1, monitor.size)
    }

    @Test
    fun catalogIsKeptSortedByCategoryThenNameAcrossInstances() {
        val store = LocalCatalogStore(app)
        store.addOrUpdate(CatalogProduct("2", "Latte", 120.0, "Drinks"))
        store.addOrUpdate(CatalogProduct("1", "Americano", 100.0, "Drinks"))
        store.addOrUpdate(CatalogProduct("3", "Bibingka", 60.0, "Bakery"))
        // Reusing id "2" replaces the earlier Latte, so its price moves from 120.0 to 130.0 with
        // no duplicate. Bakery sorts before Drinks and Americano before Latte, and a fresh
        // LocalCatalogStore still sees all three.
        store.addOrUpdate(CatalogProduct("2", "Latte", 130.0, "Drinks"))
        assertEquals(
            listOf("Bibingka" to 60.0, "Americano" to 100.0, "Latte" to 130.0),
            LocalCatalogStore(app).products.value.map { it.name to it.price },
        )
    }
}
