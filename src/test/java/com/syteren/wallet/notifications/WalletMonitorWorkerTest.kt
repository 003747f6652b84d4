/*
 * Runs the wallet monitor worker directly, one run per call, and reads back the notifications it
 * posts through the NotificationManager. Each run is built by WorkManager's default factory and
 * must report success. The tests then compare the sorted titles of the active notifications. The
 * first run after signIn is expected to post nothing. A later run posts one notification per new
 * credit and none for an outgoing transfer. Credits already passed over are not posted again,
 * whether the user cleared them or posting was denied when they arrived.
 */
package com.syteren.wallet.notifications

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.signIn
import com.syteren.wallet.sim
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class WalletMonitorWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    /** One run of the monitor, built by WorkManager's default factory as the periodic job is. */
    private fun runMonitor() = runBlocking {
        // A direct executor runs each task on the calling thread, so the worker needs no looper or
        // thread pool to make progress.
        val executor = Executor { it.run() }
        // The progress and foreground updaters throw if called, so any use of them fails the test.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> error("unused") }, ForegroundUpdater { _, _, _ -> error("unused") })
        // The default factory builds the worker by reflection from its class name, as the
        // scheduled job would. The cast lets doWork be called as a suspend function inside
        // runBlocking.
        val worker = WorkerFactory.getDefaultWorkerFactory()
            .createWorkerWithDefaultFallback(app, WalletMonitorWorker::class.java.name, params) as CoroutineWorker
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
    }

    private fun credit(amount: String) = sim("credit", """{"email":"owner@kape.test","amount":$amount,"environment":"live"}""")

    /**
     * Titles are sorted so the assertions don't depend on posting order. A notification without a
     * title counts as an empty string.
     */
    private fun titles() = notifications.activeNotifications.map { it.notification.extras.getString(Notification.EXTRA_TITLE).orEmpty() }.sorted()

    @Test
    fun postsOneNotificationPerNewCreditAndNoneForCreditsItHasSeen() {
        signIn()
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        runMonitor()
        assertEquals(emptyList<String>(), titles())
        credit("120.50")
        credit("75")
        // The transfer out between the credits checks that outgoing money raises no notification.
        runBlocking { ServiceLocator.walletRepository.sendTransfer("m_nena", 10.0, null, AppEnvironment.LIVE) }
        runMonitor()
        // The amounts are shown with two decimals, so the credit of 75 reads ₱75.00.
        assertEquals(listOf("Received ₱120.50", "Received ₱75.00"), titles())
        // Once the notifications are cleared, the next run must not post the same two credits
        // again, even though none is on screen.
        notifications.cancelAll()
        runMonitor()
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun postsNothingWithoutThePermissionNorReplaysItLater() {
        signIn()
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        runMonitor()
        // This credit arrives while posting is denied, so the run after it shows nothing.
        credit("42")
        runMonitor()
        assertEquals(emptyList<String>(), titles())
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Granting the permission later must not replay the credit that the denied run passed
        // over.
        runMonitor()
        assertEquals(emptyList<String>(), titles())
    }
}
