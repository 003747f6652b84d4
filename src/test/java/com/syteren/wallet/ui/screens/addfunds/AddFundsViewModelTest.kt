package com.syteren.wallet.ui.screens.addfunds

import android.os.Looper
import com.syteren.wallet.balance
import com.syteren.wallet.data.model.TopUpMethod
import com.syteren.wallet.signIn
import com.syteren.wallet.sim
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.SyteRenTestRunner

@RunWith(SyteRenTestRunner::class)
class AddFundsViewModelTest {

    /** Runs the main looper, a second of its clock at a time, until the view model's state matches. */
    private fun AddFundsViewModel.await(done: (AddFundsState) -> Boolean): AddFundsState {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            if (done(state.value)) return state.value
            Thread.sleep(20)
        }
        throw AssertionError("state stayed ${state.value}")
    }

    @Test
    fun aPaidTopUpLinkIsSeenByPollingAndCreditsTheWallet() {
        signIn()
        val before = balance()
        val vm = AddFundsViewModel()
        vm.createLink(500.0, TopUpMethod.GCASH_QR)
        val link = vm.await { it !is AddFundsState.Loading } as AddFundsState.Success
        assertTrue(link.intent.checkoutUrl.endsWith("pay/${link.intent.id}"))

        sim("payment-links/${link.intent.id}/pay")
        vm.await { (it as AddFundsState.Success).paymentCount > 0 }
        assertEquals(before + 500.0, balance(), 0.001)
    }
}
