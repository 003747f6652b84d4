package com.syteren.wallet

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.syteren.wallet.ui.navigation.NexusApp
import com.syteren.wallet.ui.theme.NexusTheme

/**
 * Main entry point activity.
 *
 * FLAG_SECURE is set in onCreate to keep the app contents out of
 * screenshots and the Recents carousel.
 */
class MainActivity : FragmentActivity() {

    /**
     * Requests POST_NOTIFICATIONS on Android 13+. Declared as a property so
     * registration happens during construction.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result is ignored */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before setContent so the first frame drawn is already kept out of screenshots and
        // Recents.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request. This runs on every onCreate, including recreation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Called before setContent so the first composed frame is laid out edge-to-edge.
        enableEdgeToEdge()

        setContent {
            NexusTheme { NexusApp() }
        }
    }
}
