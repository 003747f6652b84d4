package com.syteren.wallet

import android.app.Application
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.syteren.wallet.notifications.WalletMonitorWorker
import java.util.concurrent.TimeUnit

/**
 * Application-scoped component that initialises the service locator once
 * and enqueues the periodic [WalletMonitorWorker].
 */
class SyteRenApp : Application() {

    /**
     * Application.onCreate runs before any activity is created, so activities can read
     * ServiceLocator's properties.
     */
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)

        // Schedule the periodic wallet monitor worker. Under the unique name with UPDATE, this runs
        // on every launch without adding a second worker. 15 minutes is WorkManager's minimum
        // periodic interval.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "wallet-monitor",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<WalletMonitorWorker>(
                repeatInterval = 15,
                repeatIntervalTimeUnit = TimeUnit.MINUTES
            ).build()
        )
    }
}
