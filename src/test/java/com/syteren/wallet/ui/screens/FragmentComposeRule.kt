package com.syteren.wallet.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * A Compose rule hosted by a FragmentActivity, as BiometricPrompt needs. The test manifest declares
 * only ComponentActivity, so the host is made known to Robolectric before the rule launches it.
 */
class FragmentComposeRule : TestRule {
    val compose = createAndroidComposeRule<FragmentActivity>()

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, FragmentActivity::class.java))
            compose.apply(base, description).evaluate()
        }
    }
}
