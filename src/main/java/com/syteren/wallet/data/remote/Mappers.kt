/*
 * Converts network DTOs into domain models for users, ledger activity, wallet snapshots, transfers
 * and payouts. Each mapper copies fields and fills defaults: missing status and stage become
 * "active" and "test", and unreadable timestamps become 0. Snapshot mapping sends every recent
 * entry through the activity mapper, so both follow the same amount and timestamp rules.
 */
package com.syteren.wallet.data.remote

import com.syteren.wallet.data.model.ActivityItem
import com.syteren.wallet.data.model.AppEnvironment
import com.syteren.wallet.data.model.MerchantUser
import com.syteren.wallet.data.model.Payout
import com.syteren.wallet.data.model.Transfer
import com.syteren.wallet.data.model.WalletSnapshot
import com.syteren.wallet.data.remote.dto.LedgerEntryDto
import com.syteren.wallet.data.remote.dto.MerchantUserDto
import com.syteren.wallet.data.remote.dto.PayoutDto
import com.syteren.wallet.data.remote.dto.TransferDto
import com.syteren.wallet.data.remote.dto.WalletEnvDto
import java.time.Instant

// DTO → domain mapping for the mobile wallet surface.

fun MerchantUserDto.toDomain() = MerchantUser(
    id = id,
    email = email,
    // Without a non-blank business name, fall back to the email's local part.
    businessName = businessName?.takeIf { it.isNotBlank() } ?: email.substringBefore('@'),
    status = status ?: "active",
    stage = stage ?: "test",
    emailVerified = emailVerified,
    dashboardEnv = AppEnvironment.from(dashboardEnv),
)

/** Parses an ISO-8601 timestamp to epoch seconds; 0 when missing or unparseable. */
private fun parseEpochSeconds(iso: String?): Long {
    if (iso.isNullOrBlank()) return 0L
    return runCatching { Instant.parse(iso).epochSecond }.getOrDefault(0L)
}

/**
 * A non-numeric amount string becomes 0.0, but an unparseable running balance becomes null rather
 * than zero.
 */
fun LedgerEntryDto.toActivity() = ActivityItem(
    id = id,
    direction = direction,
    amount = amount.toDoubleOrNull() ?: 0.0,
    currency = currency,
    runningBalance = runningBalance?.toDoubleOrNull(),
    kind = kind,
    description = description,
    createdEpochSeconds = parseEpochSeconds(createdAt),
)

fun WalletEnvDto.toSnapshot() = WalletSnapshot(
    availablePhp = availablePhp,
    balances = balances,
    recent = recent.map { it.toActivity() },
)

/**
 * Transfer and payout timestamps already arrive as epoch seconds, so they are copied without
 * parsing.
 */
fun TransferDto.toDomain() = Transfer(
    id = id,
    from = from,
    to = to,
    amount = amount,
    currency = currency,
    status = status,
    note = note,
    createdEpochSeconds = created,
)

/**
 * Only the failure's message is kept, and a null failure gives a null failureMessage.
 */
fun PayoutDto.toDomain() = Payout(
    id = id,
    amount = amount,
    currency = currency,
    status = status,
    method = method,
    feeAmount = feeAmount,
    netAmount = netAmount,
    failureMessage = failure?.message,
    createdEpochSeconds = created,
)
