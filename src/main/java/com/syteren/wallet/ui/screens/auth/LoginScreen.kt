package com.syteren.wallet.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.R
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill

/**
 * Sign-in: email and password, then the authentication code when the account asks for one. It
 * navigates nowhere itself; once signed in, the session manager's state switches the app.
 */
@Composable
fun LoginScreen(
    modifier: Modifier = Modifier,
    viewModel: LoginViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }

    // Drawn outside the main scaffold, so it keeps clear of the system bars and the keyboard itself.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.mipmap.syteren_logo), contentDescription = "SyteRen", modifier = Modifier.size(88.dp))
        Text(
            "Welcome back",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            "Use your merchant account to open your wallet.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        NexusTextField(
            value = email,
            onValueChange = { email = it },
            label = "Email",
            keyboardType = KeyboardType.Email,
        )
        NexusTextField(
            value = password,
            onValueChange = { password = it },
            label = "Password",
            keyboardType = KeyboardType.Password,
            visualTransformation = PasswordVisualTransformation(),
        )
        // Taps while a request is running are ignored.
        if (state.twoFactorRequired) {
            NexusTextField(
                value = code,
                onValueChange = { code = it },
                label = "Authentication code",
                keyboardType = KeyboardType.NumberPassword,
            )
            PrimaryPill(
                text = if (state.loading) "Verifying…" else "Verify",
                onClick = { if (!state.loading) viewModel.verifyTwoFactor(code) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            )
        } else {
            PrimaryPill(
                text = if (state.loading) "Signing in…" else "Sign in",
                onClick = { if (!state.loading) viewModel.login(email, password) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            )
        }
        state.error?.let { InfoBanner(text = it, isError = true) }
    }
}
