/*
 * A Compose screen that collects a payout method, destination fields and an amount, asks the user
 * to authenticate with biometrics or a device credential, then calls the view model's withdraw and
 * renders its state. The form values are local Compose state. Two sources can fill them in one
 * tap: presets from a store flow, and a single last-used destination from SharedPreferences. After
 * the state reaches Success, the current destination is written back to SharedPreferences as a
 * pipe-joined string. The "Use last payout destination" button later splits that string in the
 * same field order. Submission needs a positive parsed amount and non-blank required fields, and
 * runs only from the authentication success callback.
 */
package com.syteren.wallet.ui.screens.withdraw

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.BookmarkAdd
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syteren.wallet.ServiceLocator
import com.syteren.wallet.core.CurrencyFormatter
import com.syteren.wallet.data.model.PayoutMethod
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill

/** Withdraw flow: method selector (GCash / Bank Transfer), destination fields,
 *  amount, submit, then show status and open payout detail. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WithdrawScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    onOpenPayoutDetail: (id: String) -> Unit,
    initialMethod: String = "GCASH",
    initialAccountNo: String = "",
    initialAccountName: String = "",
    initialBankCode: String = "",
    modifier: Modifier = Modifier,
    viewModel: WithdrawViewModel = viewModel(),
) {
    // The state drives the submit button label and the result panel at the bottom. Collection is
    // lifecycle-aware, so it pauses while the screen is stopped.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // When this preset list is empty, the whole chip section below is skipped.
    val payoutPresets by ServiceLocator.localBusinessInsightsStore.payoutPresets.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on the initial value, so a new navigation argument resets the field while user edits
    // otherwise survive recomposition and a visit to another screen, such as the payout detail.
    var method by rememberSaveable(initialMethod) {
        // valueOf throws on an unknown name, so runCatching maps a value such as "PAYPAL" to GCASH
        // instead of crashing the screen.
        mutableStateOf(runCatching { PayoutMethod.valueOf(initialMethod) }.getOrDefault(PayoutMethod.GCASH))
    }
    // The amount and the preset label use plain remember, unlike the destination fields. They are
    // cleared after a configuration change or a return from another screen.
    var amountText by remember { mutableStateOf("") }
    var accountNo by rememberSaveable(initialAccountNo) { mutableStateOf(initialAccountNo) }
    var accountName by rememberSaveable(initialAccountName) { mutableStateOf(initialAccountName) }
    var bankCode by rememberSaveable(initialBankCode) { mutableStateOf(initialBankCode) }
    var presetLabel by remember { mutableStateOf("") }
    // This is null for "", "." or "1.2.3", because the amount filter lets more than one dot
    // through. A null amount keeps the form invalid.
    val amount = amountText.toDoubleOrNull()
    // The exhaustive when over the enum means a new PayoutMethod needs a branch here and in the
    // field section below.
    val destValid = when (method) {
        PayoutMethod.GCASH -> accountNo.isNotBlank()
        PayoutMethod.BANK_TRANSFER -> accountNo.isNotBlank() && accountName.isNotBlank() && bankCode.isNotBlank()
    }
    // An input of "0" parses to 0.0 and fails the amount > 0 check, so tapping Withdraw does
    // nothing.
    val valid = amount != null && amount > 0 && destValid
    // This is remembered without keys, so the preferences object is fetched once per entry into
    // composition.
    val destinationPrefs = remember { context.getSharedPreferences("payout_destinations", Context.MODE_PRIVATE) }
    // The value is read once, so a destination saved on success in this visit only shows up in the
    // button the next time the screen enters composition.
    val savedDestination = remember { destinationPrefs.getString("last", null) }
    // The key is a Boolean, so the effect restarts only when Success is entered or left. The write
    // therefore happens once per success, not on every recomposition.
    LaunchedEffect(state is WithdrawState.Success) {
        if (state is WithdrawState.Success) {
            // The fields are joined in the order method, account number, account name, bank code,
            // which matches the indexes split apart below. For example, a GCash destination with
            // no name or bank code is stored as "GCASH|09170000000||".
            destinationPrefs.edit()
                .putString("last", listOf(method.name, accountNo, accountName, bankCode).joinToString("|"))
                .apply()
        }
    }

    // verticalScroll together with imePadding keeps the lower fields and buttons reachable while
    // the soft keyboard is open.
    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, null, tint = MaterialTheme.colorScheme.onBackground)
            }
            Spacer(Modifier.width(4.dp))
            Text("Withdraw", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(8.dp))
        // environmentLabel comes from the view model and is shown as-is before the word "mode".
        Text(
            "Pay out to your GCash or bank · ${viewModel.environmentLabel} mode",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))

        if (payoutPresets.isNotEmpty()) {
            Text("Saved payout presets", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip counts as selected only while presetLabel equals its label. Editing the
                // label field therefore deselects it, and presets sharing a label highlight
                // together. Clicking a chip overwrites the method and all three destination
                // fields.
                payoutPresets.forEach { preset ->
                    FilterChip(
                        selected = presetLabel == preset.label,
                        onClick = {
                            presetLabel = preset.label
                            method = runCatching { PayoutMethod.valueOf(preset.method) }.getOrDefault(PayoutMethod.GCASH)
                            accountNo = preset.accountNo
                            accountName = preset.accountName
                            bankCode = preset.bankCode
                        },
                        label = { Text(preset.label) },
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
        }

        if (!savedDestination.isNullOrBlank()) {
            // getOrElse fills in blanks for a stored string with fewer than four parts. An
            // unrecognised method name falls back to GCASH, just as it does for presets.
            TextButton(onClick = {
                val parts = savedDestination.split('|')
                method = runCatching { PayoutMethod.valueOf(parts.getOrElse(0) { "GCASH" }) }.getOrDefault(PayoutMethod.GCASH)
                accountNo = parts.getOrElse(1) { "" }
                accountName = parts.getOrElse(2) { "" }
                bankCode = parts.getOrElse(3) { "" }
            }) { Text("Use last payout destination") }
        }

        Text("Method", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Chip order follows the enum's declaration order. Switching methods keeps the typed
            // values, because both methods share the same state variables.
            PayoutMethod.entries.forEach { m ->
                MethodChip(label = m.displayName, selected = method == m, onClick = { method = m })
            }
        }

        Spacer(Modifier.height(18.dp))
        NexusTextField(
            value = presetLabel,
            onValueChange = { presetLabel = it },
            label = "Preset label",
            placeholder = "Main branch GCash / Payroll bank",
        )
        Spacer(Modifier.height(14.dp))
        // The filter keeps only digits and dots, so "1,000.50" becomes "1000.50". A minus sign is
        // dropped, which means a negative amount cannot be typed.
        NexusTextField(
            value = amountText,
            onValueChange = { amountText = it.filter { ch -> ch.isDigit() || ch == '.' } },
            label = "Amount",
            placeholder = "0.00",
            prefix = "₱",
            keyboardType = KeyboardType.Decimal,
        )
        Spacer(Modifier.height(14.dp))
        // Only the inputs shown here change between methods. A bank code typed before switching to
        // GCash stays in state, though it is hidden.
        when (method) {
            PayoutMethod.GCASH -> {
                NexusTextField(
                    value = accountNo,
                    onValueChange = { accountNo = it },
                    label = "GCash number",
                    placeholder = "09XXXXXXXXX",
                    keyboardType = KeyboardType.Phone,
                )
                Spacer(Modifier.height(14.dp))
                NexusTextField(
                    value = accountName,
                    onValueChange = { accountName = it },
                    label = "Account name (optional)",
                )
            }
            PayoutMethod.BANK_TRANSFER -> {
                NexusTextField(value = bankCode, onValueChange = { bankCode = it }, label = "Bank code")
                Spacer(Modifier.height(14.dp))
                NexusTextField(value = accountNo, onValueChange = { accountNo = it }, label = "Account number")
                Spacer(Modifier.height(14.dp))
                NexusTextField(value = accountName, onValueChange = { accountName = it }, label = "Account name")
            }
        }

        Spacer(Modifier.height(24.dp))
        // With a blank label, the default is the method's display name plus the last four
        // characters of the account number. takeLast returns the whole string when it is shorter
        // than four. The fields are passed as they stand, without the trimming or checks applied
        // on submit.
        PrimaryPill("Save payout preset", onClick = {
            ServiceLocator.localBusinessInsightsStore.savePayoutPreset(
                label = presetLabel.ifBlank { "${method.displayName} ${accountNo.takeLast(4)}" },
                method = method.name,
                accountNo = accountNo,
                accountName = accountName,
                bankCode = bankCode,
            )
        }, modifier = Modifier.fillMaxWidth().height(48.dp), leadingIcon = Icons.Rounded.BookmarkAdd)
        Spacer(Modifier.height(12.dp))
        // The button is never disabled. A tap with invalid input simply does nothing, and only the
        // label changes while Loading.
        PrimaryPill(
            if (state is WithdrawState.Loading) "Submitting…" else "Withdraw",
            onClick = {
                if (valid) {
                    // account_name is sent only when non-blank. bank_code is sent only for bank
                    // transfer, so a leftover bank code from an earlier method is not included for
                    // GCash.
                    val dest = buildMap {
                        put("account_no", accountNo.trim())
                        if (accountName.isNotBlank()) put("account_name", accountName.trim())
                        if (method == PayoutMethod.BANK_TRANSFER) put("bank_code", bankCode.trim())
                    }
                    // withdraw is not called here directly. It runs only if the prompt reports
                    // success, so a cancelled prompt or a missing activity leaves the state
                    // untouched.
                    confirmWithdrawal(context) { viewModel.withdraw(amount, method, dest) }
                }
            },
            modifier = Modifier.fillMaxWidth().height(54.dp),
        )

        Spacer(Modifier.height(18.dp))
        // Loading and any other state render nothing below the buttons.
        when (val s = state) {
            is WithdrawState.Error -> InfoBanner(s.message, isError = true)
            is WithdrawState.Success -> {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(20.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.CheckCircle, null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "Withdrawal ${s.payout.status}",
                            color = MaterialTheme.colorScheme.onBackground,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "${CurrencyFormatter.format(s.payout.amount)} · fee ${CurrencyFormatter.format(s.payout.feeAmount)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(16.dp))
                    PrimaryPill(
                        "Open payout detail",
                        onClick = { onOpenPayoutDetail(s.payout.id) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                    )
                    Spacer(Modifier.height(10.dp))
                    TextButton(onClick = onDone, modifier = Modifier.align(Alignment.End)) { Text("Done") }
                }
            }
            else -> Unit
        }
    }
}

/**
 * This draws a pill whose border, fill and text colour switch on selected. clip comes before
 * background, and the border uses the same shape, so both follow the 50% rounded outline.
 * clickable comes before padding, so the whole pill, including its inner padding, takes touches.
 */
@Composable
private fun MethodChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val border = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    val bg = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f) else MaterialTheme.colorScheme.surface
    val text = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
    ) {
        Text(label, color = text, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Shows a system prompt accepting strong biometrics or the device PIN, pattern or password. With
 * DEVICE_CREDENTIAL allowed, BiometricPrompt forbids a negative button, so none is set. Android 9
 * and 10 refuse strong biometrics beside the device credential, so there weak ones are accepted.
 */
private fun confirmWithdrawal(context: Context, onConfirmed: () -> Unit) {
    // BiometricPrompt needs a FragmentActivity. When none is found in the context chain, the
    // function returns silently and no withdrawal is started.
    val activity = context.findFragmentActivity() ?: return
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(context),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onConfirmed()
            }
        },
    )
    // The range is inclusive, so API 28 and 29 get BIOMETRIC_WEAK and every other level gets
    // BIOMETRIC_STRONG.
    val biometric = if (Build.VERSION.SDK_INT in Build.VERSION_CODES.P..Build.VERSION_CODES.Q) {
        BiometricManager.Authenticators.BIOMETRIC_WEAK
    } else {
        BiometricManager.Authenticators.BIOMETRIC_STRONG
    }
    // The authenticator constants are bit flags, so "or" allows either the chosen biometric class
    // or the device credential.
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Confirm withdrawal")
            .setSubtitle("Authenticate before creating this payout")
            .setAllowedAuthenticators(biometric or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .build(),
    )
}

/**
 * The LocalContext value may be a ContextWrapper around the activity rather than the activity
 * itself. This walks baseContext links until it finds a FragmentActivity, and returns null once it
 * reaches a context that is not a wrapper.
 */
private fun Context.findFragmentActivity(): FragmentActivity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is FragmentActivity) return current
        current = current.baseContext
    }
    return null
}
