/*
 * Stand-in for the device's start-up step that Robolectric skips: a device creates the manifest's
 * androidx.startup InitializationProvider before Application.onCreate (Robolectric does not), and
 * that provider initialises WorkManager, which SyteRenApp.onCreate uses.
 */
package stubs

import android.app.Application
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplication

@Implements(Application::class)
class ShadowStartupApplication : ShadowApplication() {
    @Implementation
    protected fun onCreate() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.syteren.wallet.androidx-startup")
    }
}
