package com.syteren.wallet

import android.content.Context
import com.syteren.wallet.data.auth.SessionManager
import com.syteren.wallet.data.local.LocalBusinessInsightsStore
import com.syteren.wallet.data.local.LocalCatalogStore
import com.syteren.wallet.data.local.LocalCustomisationsStore
import com.syteren.wallet.data.local.SecureStore
import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.remote.SyteRenClient
import com.syteren.wallet.data.remote.PersistentCookieJar
import com.syteren.wallet.data.repository.WalletRepository
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Manual service locator.
 *
 * One instance of each dependency is created when [init] is called
 * (from [SyteRenApp.onCreate]) and stored for the app lifetime.
 */
object ServiceLocator {

    private var initialized = false

    /**
     * Reading any of these before init throws UninitializedPropertyAccessException.
     */
    lateinit var sessionManager: SessionManager
        private set

    lateinit var walletRepository: WalletRepository
        private set

    lateinit var localCatalogStore: LocalCatalogStore
        private set

    lateinit var localBusinessInsightsStore: LocalBusinessInsightsStore
        private set

    lateinit var localCustomisationsStore: LocalCustomisationsStore
        private set

    /** The active environment. */
    val environment = MutableStateFlow(AppEnvironment.LIVE)

    /**
     * Creates and wires all singletons. Safe to call multiple times —
     * subsequent calls are no-ops.
     */
    fun init(context: Context) {
        // Repeat calls keep the first instances.
        if (initialized) return
        // The stores keep this context for the app lifetime, so the application context is used
        // rather than an Activity.
        val appContext = context.applicationContext
        val secureStore = SecureStore(appContext)
        val cookieJar = PersistentCookieJar(secureStore)
        // The callback reads sessionManager only when invoked. If it fired before the assignment
        // below, it would throw. The syteren.base_url system property, when set, replaces the
        // build's base URL, so a run or test can point the app at another server.
        val api = SyteRenClient.create(
            baseUrl = System.getProperty("syteren.base_url") ?: BuildConfig.SYTEREN_BASE_URL,
            cookieJar = cookieJar,
            onUnauthorized = { sessionManager.onSessionExpired() }
        )
        // Shares the client's cookie jar, so both use one set of session cookies.
        sessionManager = SessionManager(api, cookieJar)
        walletRepository = WalletRepository(api)
        localCatalogStore = LocalCatalogStore(appContext)
        localBusinessInsightsStore = LocalBusinessInsightsStore(appContext)
        localCustomisationsStore = LocalCustomisationsStore(appContext)
        // Set last, so if a constructor throws, the next call retries.
        initialized = true
    }
}
