/*
 * Stand-in for the device's biometric sensor and screen lock, which Robolectric lacks: the framework
 * BiometricPrompt that androidx.biometric shows answers at once, as the device's user would, with
 * success or a cancel. A run or a test chooses the answer through [userAccepts].
 */
package stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.Executor

@Implements(BiometricPrompt::class)
class ShadowBiometricPrompt {
    companion object {
        /** Whether the user confirms the next prompt. */
        @JvmStatic
        var userAccepts = true
    }

    @Implementation
    protected fun authenticate(
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback
    ) {
        executor.execute {
            if (userAccepts) {
                callback.onAuthenticationSucceeded(
                    ReflectionHelpers.callConstructor(
                        BiometricPrompt.AuthenticationResult::class.java,
                        ClassParameter.from(BiometricPrompt.CryptoObject::class.java, null),
                        ClassParameter.from(
                            Int::class.javaPrimitiveType,
                            BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC,
                        )
                    )
                )
            } else {
                callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
            }
        }
    }
}
