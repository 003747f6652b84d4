package com.syteren.wallet.data.repository

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.AppEnvironment.LIVE
import com.syteren.wallet.data.model.PayoutMethod
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.signIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class WalletRepositoryTest {
    private val repo = ServiceLocator.walletRepository

    @Test
    fun transferAndPayoutDebitTheWalletAndAnOverLimitTransferIsRefused() = runBlocking<Unit> {
        signIn()
        suspend fun wallet() = (repo.walletSnapshot(LIVE) as Outcome.Ok).data
        val before = wallet().availablePhp
        assertEquals("m_nena", (repo.sendTransfer("nena@tindahan.test", 150.0, "beans", LIVE) as Outcome.Ok).data.to)
        val payout = (repo.createPayout(200.0, PayoutMethod.GCASH, mapOf("mobile" to "09170000000"), LIVE) as Outcome.Ok).data
        assertEquals(185.0, payout.netAmount!!, 0.001)
        val after = wallet()
        assertEquals(before - 350.0, after.availablePhp, 0.001)
        assertEquals(listOf("payout", "transfer"), after.recent.take(2).map { it.kind })

        val refused = repo.sendTransfer("m_nena", 50_000.01, null, LIVE) as Outcome.Err
        assertEquals("Enter a valid amount (₱1–₱50,000).", refused.message)
        assertEquals(after.availablePhp, wallet().availablePhp, 0.001)
    }
}
