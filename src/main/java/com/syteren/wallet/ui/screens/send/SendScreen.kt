/*
 * Collects a merchant-to-merchant transfer in Compose and runs it in two steps: verify the
 * recipient, then confirm and send. SendViewModel.state drives both phases. A Ready state carries
 * the verified recipient, and the main button then asks for biometric or device-credential
 * confirmation before calling send. Verified recipients are kept in SharedPreferences and offered
 * back as chips. Presets from the shared insights store, and ones saved here, fill the recipient
 * and note fields. Picking a chip or editing the recipient calls reset, so a verification never
 * carries over to a different recipient.
 */
package com.syteren.wallet.ui.screens.send

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.syteren.wallet.ui.components.InfoBanner
import com.syteren.wallet.ui.components.NexusTextField
import com.syteren.wallet.ui.components.PrimaryPill

/**
 * Send money: free merchant-to-merchant transfers.
 *
 * The recipient is verified first: the resolved business name and ID are
 * shown for confirmation before money moves.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SendScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    onOpenTransferDetail: (String) -> Unit,
    initialRecipient: String = "",
    initialNote: String = "",
    modifier: Modifier = Modifier,
    viewModel: SendViewModel = viewModel(),
) {
    // The view model's state decides the main button's label, whether a verified recipient exists,
    // and which banner or result card is shown at the bottom.
    val state by viewModel.state.collectAsStateWithLifecycle()

    val sendRecipientPresets by ServiceLocator.localBusinessInsightsStore.sendRecipientPresets.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // These are keyed on the initial values, so when the caller passes a different
    // initialRecipient or initialNote, the field restarts from the new value.
    var recipient by remember(initialRecipient) { mutableStateOf(initialRecipient) }
    var amountText by remember { mutableStateOf("") }
    var note by remember(initialNote) { mutableStateOf(initialNote) }
    var presetLabel by remember { mutableStateOf("") }
    // A text that does not parse yields null and fails validation. For example, "1.2.3" gives
    // null, "0.5" is below the floor and "50000" passes.
    val amount = amountText.toDoubleOrNull()
    val valid = recipient.isNotBlank() &&
        amount != null &&
        amount >= 1.0 &&
        amount <= 50000.0
    // Non-null only while the state is Ready. It is the gate between the verify step and the send
    // step.
    val verified = (state as? SendState.Ready)?.recipient
    // Read from preferences once per composition and copied into a snapshot list. Adding to that
    // list recomposes the saved-recipient chips.
    val saved = remember {
        mutableStateListOf<String>().apply {
            addAll(
                context.getSharedPreferences("merchant_payees", Context.MODE_PRIVATE)
                    .getStringSet("saved", emptySet()).orEmpty(),
            )
        }
    }

    // Remember each verified recipient as "merchantId|businessName", keeping the 12 newest.
    LaunchedEffect(verified?.merchantId) {
        // This runs again only when the verified merchant ID changes. An entry that is already
        // known keeps its position, and only a new one goes to the front.
        verified?.let {
            val entry = "${it.merchantId}|${it.businessName}"
            if (entry !in saved) {
                saved.add(0, entry)
            }
            context.getSharedPreferences("merchant_payees", Context.MODE_PRIVATE)
                .edit()
                .putStringSet("saved", saved.take(12).toSet())
                .apply()
        }
    }

    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(20.dp),
    ) {
        Header("Send money", onBack)
        Spacer(Modifier.height(8.dp))
        Text(
            "Free merchant-to-merchant transfer · ${viewModel.environmentLabel} · ₱1–₱50,000",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(20.dp))
        // This section appears only when the store holds presets. A chip replaces both recipient
        // and note and marks its label as the current preset.
        if (sendRecipientPresets.isNotEmpty()) {
            Text("Transfer presets", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Calling reset here drops any Ready state, so the old recipient's verification
                // cannot be used to send to the preset's recipient.
                sendRecipientPresets.forEach { preset ->
                    FilterChip(
                        selected = presetLabel == preset.label,
                        onClick = {
                            presetLabel = preset.label
                            recipient = preset.merchantRef
                            note = preset.note
                            viewModel.reset()
                        },
                        label = { Text(preset.label) },
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
        }
        if (saved.isNotEmpty()) {
            Text("Saved recipients", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // At most the first four saved entries are offered. With limit 2, only the first
                // '|' splits, so "mch_1|Acme|Co" gives "mch_1" and "Acme|Co". The chip shows and
                // fills in only the ID part.
                saved.take(4).forEach { entry ->
                    val parts = entry.split('|', limit = 2)
                    FilterChip(
                        selected = recipient == parts.first(),
                        onClick = {
                            recipient = parts.first()
                            viewModel.reset()
                        },
                        label = { Text(parts.first()) },
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
        }

        NexusTextField(
            value = recipient,
            // Editing the recipient drops the previous verification, as picking a chip does.
            onValueChange = { recipient = it; viewModel.reset() },
            label = "Recipient",
            placeholder = "merchant email or ID (mch_…)",
        )
        Spacer(Modifier.height(14.dp))
        // This label is used only for chip selection and for naming a saved preset. It plays no
        // part in the transfer itself.
        NexusTextField(
            value = presetLabel,
            onValueChange = { presetLabel = it },
            label = "Preset label",
            placeholder = "Warehouse top-up / Branch support / Supplier refund",
        )
        Spacer(Modifier.height(14.dp))
        // Only digits and dots survive, so "1,000" becomes "1000". Several dots can remain, and
        // then the parse above gives null and the send step stays closed.
        NexusTextField(
            value = amountText,
            onValueChange = { amountText = it.filter { ch -> ch.isDigit() || ch == '.' } },
            label = "Amount",
            placeholder = "0.00",
            prefix = "₱",
            keyboardType = KeyboardType.Decimal,
        )
        Spacer(Modifier.height(10.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every quick amount lies inside the 1–50,000 range, so a chip alone never makes the
            // amount invalid.
            listOf("500", "1000", "2500", "5000").forEach { quick ->
                FilterChip(
                    selected = amountText == quick,
                    onClick = { amountText = quick },
                    label = { Text(quick) },
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        NexusTextField(
            value = note,
            onValueChange = { note = it },
            label = "Note (optional)",
            placeholder = "What's this for?",
        )
        Spacer(Modifier.height(24.dp))

        // Saves whatever is in the fields as a preset, without verification. A blank label falls
        // back to the last four characters of the recipient, so "mch_ab12cd" becomes "Recipient
        // 12cd".
        PrimaryPill(
            text = "Save recipient preset",
            onClick = {
                ServiceLocator.localBusinessInsightsStore.saveSendRecipientPreset(
                    label = presetLabel.ifBlank { "Recipient ${recipient.takeLast(4)}" },
                    merchantRef = recipient,
                    note = note,
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            leadingIcon = Icons.Rounded.BookmarkAdd,
        )
        Spacer(Modifier.height(12.dp))

        // One button serves both phases. It confirms and sends only when a verified recipient
        // exists and the amount is valid. Otherwise it starts verification of the typed text.
        PrimaryPill(
            text = when (state) {
                is SendState.Verifying -> "Verifying…"
                is SendState.Loading -> "Sending…"
                is SendState.Ready -> "Confirm and send"
                else -> "Verify recipient"
            },
            onClick = {
                if (verified != null && valid) {
                    // The merchant ID from verification is sent, not the raw text the user typed.
                    // The send runs only from the prompt's success callback.
                    confirmTransfer(context) { viewModel.send(verified.merchantId, amount, note) }
                } else {
                    // This branch is also taken when the state is Ready but the amount is out of
                    // range, so tapping then re-verifies the same recipient. A blank recipient
                    // does nothing.
                    if (recipient.isNotBlank()) viewModel.verifyRecipient(recipient)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
        )

        Spacer(Modifier.height(18.dp))
        // Only Error, Ready and Success add content below the button. Success replaces the banner
        // with a result card that links to the transfer.
        when (val s = state) {
            is SendState.Error -> InfoBanner(s.message, isError = true)
            is SendState.Ready -> InfoBanner("Recipient: ${s.recipient.businessName} (${s.recipient.merchantId})")
            is SendState.Success -> TransferResult(
                transferId = s.transfer.id,
                amount = s.transfer.amount,
                to = s.transfer.to,
                status = s.transfer.status,
                onDone = onDone,
                onOpenTransferDetail = onOpenTransferDetail,
            )
            else -> Unit
        }
    }
}

// Without a FragmentActivity to host the prompt, the transfer is not sent.
private fun confirmTransfer(context: Context, onConfirmed: () -> Unit) {
    // LocalContext can be a wrapper, so the activity is found by unwrapping.
    val activity = context.findFragmentActivity() ?: return
    // Only success is handled. Failure, cancel or error leaves the screen as it was, and nothing
    // is sent.
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(context),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onConfirmed()
            }
        },
    )
    // Device credential is allowed alongside strong biometrics, so a PIN, pattern or password also
    // confirms. With DEVICE_CREDENTIAL the builder must not be given a negative button. Android 9
    // and 10 refuse that pair, so there weak biometrics stand in for strong ones.
    val biometric = if (Build.VERSION.SDK_INT in Build.VERSION_CODES.P..Build.VERSION_CODES.Q) {
        BiometricManager.Authenticators.BIOMETRIC_WEAK
    } else {
        BiometricManager.Authenticators.BIOMETRIC_STRONG
    }
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Confirm merchant transfer")
            .setSubtitle("Authenticate to send funds")
            .setAllowedAuthenticators(biometric or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .build(),
    )
}

/**
 * Follows each ContextWrapper's baseContext until a FragmentActivity turns up. It returns null at
 * a context that is neither, or at a null base. Being tailrec, the walk runs as a loop, however
 * deep the wrapping.
 */
private tailrec fun Context.findFragmentActivity(): FragmentActivity? = when (this) {
    is FragmentActivity -> this
    is ContextWrapper -> baseContext?.findFragmentActivity()
    else -> null
}

/**
 * Draws a back arrow, which calls onBack, next to the screen title in the title style.
 */
@Composable
private fun Header(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(
                Icons.Rounded.ArrowBack,
                "Back",
                tint = MaterialTheme.colorScheme.onBackground,
            )
        }
        Spacer(Modifier.width(4.dp))
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
        )
    }
}

/**
 * Shows the finished transfer: a check icon with the formatted amount, then the recipient and
 * status text, a button that opens the transfer by its ID, and a Done action.
 */
@Composable
private fun TransferResult(
    transferId: String,
    amount: Double,
    to: String,
    status: String,
    onDone: () -> Unit,
    onOpenTransferDetail: (String) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Rounded.CheckCircle,
                null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "Sent ${CurrencyFormatter.format(amount)}",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.onBackground,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "To $to · $status",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))
        // The transfer ID from the Success state is handed to the caller's navigation callback,
        // which opens its detail.
        PrimaryPill("Open transfer detail", { onOpenTransferDetail(transferId) }, modifier = Modifier.fillMaxWidth().height(48.dp))
        Spacer(Modifier.height(10.dp))
        // Done only calls onDone. Leaving the screen is up to the caller.
        TextButton(onClick = onDone, modifier = Modifier.align(Alignment.End)) { Text("Done") }
    }
}
