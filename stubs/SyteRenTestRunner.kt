/*
 * Robolectric, the app's host here, with the device's parts it lacks: before any app starts, the
 * Keystore stand-in is registered and the stand-in backend is started, and the app is pointed at it
 * through the syteren.base_url setting. The start-up and biometric shadows are listed in
 * robolectric.properties.
 */
package stubs

import org.robolectric.RobolectricTestRunner

class SyteRenTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreStandIn.install()
        System.setProperty("syteren.base_url", StandInBackend.start())
    }
}
