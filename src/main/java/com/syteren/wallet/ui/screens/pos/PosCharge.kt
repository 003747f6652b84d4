/*
 * Models a point-of-sale charge as one of four states: idle, loading, a result carrying its
 * delivery, optional QR bitmap and paid flag, or an error message.
 */
package com.syteren.wallet.ui.screens.pos

import android.graphics.Bitmap
import com.syteren.wallet.data.model.PosChargeResult
import com.syteren.wallet.data.model.PosDelivery

sealed interface PosCharge {
    data object Idle : PosCharge
    data object Loading : PosCharge
    data class Result(
        val result: PosChargeResult,
        val delivery: PosDelivery,
        val qr: Bitmap?,
        val paid: Boolean,
    ) : PosCharge
    data class Error(val message: String) : PosCharge
}
