/*
 * Checks that a live transfer of 50,000.01, just over ₱50,000, comes back as an error with the
 * range message and leaves the signed-in balance as it was.
 */
package com.syteren.wallet.data.repository

import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.model.AppEnvironment.LIVE
import com.syteren.wallet.data.remote.Outcome
import com.syteren.wallet.balance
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
    fun anOverLimitTransferIsRefusedAndMovesNoMoney() = runBlocking<Unit> {
        signIn()
        val before = balance()
        // The cast to Outcome.Err fails the test if the transfer is accepted.
        val refused = repo.sendTransfer("m_nena", 50_000.01, null, LIVE) as Outcome.Err
        assertEquals("Enter a valid amount (₱1–₱50,000).", refused.message)
        // The 0.001 tolerance absorbs Double rounding but would still catch a 0.01 movement.
        assertEquals(before, balance(), 0.001)
    }
}
