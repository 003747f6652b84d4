/*
 * The app's launcher here: Robolectric is its host. Run by the README's start command, not by `mvn test`
 * (its name matches no test pattern). Through SyteRenTestRunner it starts the stand-in backend and
 * registers the device stand-ins, then launches SyteRenApp and MainActivity, and reports what the
 * first screen shows: its texts on standard output and a PNG at target/first-screen.png.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.syteren.wallet.MainActivity
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.data.auth.SessionManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(SyteRenTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        rule.waitUntil(20_000) { ServiceLocator.sessionManager.state.value !is SessionManager.AuthState.Unknown }
        rule.waitForIdle()

        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach(::collect)
        }
        collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())

        val view = rule.activity.window.decorView
        val png = File("target/first-screen.png")
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).apply {
            view.draw(Canvas(this))
            png.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("SyteRen wallet started against ${System.getProperty("syteren.base_url")}")
        println("First screen shows: ${texts.joinToString(" | ")}")
        println("Picture: ${png.absolutePath}")
    }
}
