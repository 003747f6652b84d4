package com.syteren.wallet

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.syteren.wallet.data.local.LocalCatalogStore
import com.syteren.wallet.data.local.SecureStore
import com.syteren.wallet.data.model.CatalogProduct
import com.syteren.wallet.data.remote.PersistentCookieJar
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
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
    fun appStartsWithItsServicesMonitorAndResources() {
        assertTrue(app is SyteRenApp)
        assertNotNull(ServiceLocator.sessionManager)
        val monitor = WorkManager.getInstance(app).getWorkInfosForUniqueWork("wallet-monitor").get()
        assertEquals(1, monitor.size)
        assertEquals(0x7f0d0002, R.mipmap.syteren_logo)
        assertNotNull(app.getDrawable(R.mipmap.syteren_logo))
    }

    @Test
    fun sessionCookieSurvivesARestartInTheEncryptedStore() {
        val url = "http://127.0.0.1/wapi/me".toHttpUrl()
        val cookie = Cookie.Builder().name("syteren_session").value("abc").hostOnlyDomain("127.0.0.1").path("/").build()
        PersistentCookieJar(SecureStore(app)).saveFromResponse(url, listOf(cookie))

        val restored = PersistentCookieJar(SecureStore(app))
        assertEquals(listOf("abc"), restored.loadForRequest(url).map { it.value })
        restored.clear()
        assertEquals(emptyList<Cookie>(), PersistentCookieJar(SecureStore(app)).loadForRequest(url))
    }

    @Test
    fun catalogIsKeptSortedByCategoryThenNameAcrossInstances() {
        val store = LocalCatalogStore(app)
        store.addOrUpdate(CatalogProduct("2", "Latte", 120.0, "Drinks"))
        store.addOrUpdate(CatalogProduct("1", "Americano", 100.0, "Drinks"))
        store.addOrUpdate(CatalogProduct("3", "Bibingka", 60.0, "Bakery"))
        store.addOrUpdate(CatalogProduct("2", "Latte", 130.0, "Drinks"))
        store.delete("3")
        assertEquals(listOf("Americano" to 100.0, "Latte" to 130.0), LocalCatalogStore(app).products.value.map { it.name to it.price })
    }
}
