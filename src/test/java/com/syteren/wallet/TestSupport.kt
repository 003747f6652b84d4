package com.syteren.wallet

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.remote.Outcome
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Signs in through the app's own SessionManager against the stand-in backend (a seeded account) and,
 * as LoginViewModel does, switches to the user's dashboard environment.
 */
fun signIn(email: String = "owner@kape.test", password: String = "wallet123") = runBlocking {
    val result = ServiceLocator.sessionManager.login(email, password)
    assertTrue("sign-in failed: $result", result is Outcome.Ok)
    ServiceLocator.environment.value = (result as Outcome.Ok).data.dashboardEnv
}

/** Calls one of the stand-in backend's /__sim/ hooks, as the payer or the device's user would; answers its JSON. */
fun sim(path: String, body: String = "{}"): String {
    val request = Request.Builder()
        .url(System.getProperty("syteren.base_url") + "__sim/" + path)
        .post(body.toRequestBody())
        .build()
    return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
}

/** Waits until a node shows [text]; looking nodes up lets Robolectric's paused main looper run. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** The signed-in merchant's available balance in [env], read through the app's own repository. */
fun balance(env: AppEnvironment = AppEnvironment.LIVE) =
    runBlocking { (ServiceLocator.walletRepository.walletSnapshot(env) as Outcome.Ok).data.availablePhp }

/** Lets three rounds of a view model's 3 s poll run; Robolectric's main-looper clock moves only when told. */
fun ComposeTestRule.pollThreeRounds() = repeat(3) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    Thread.sleep(200)
    waitForIdle()
}
