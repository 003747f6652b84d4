/*
 * Wraps an encrypted SharedPreferences file whose key names and values are both encrypted under a
 * Keystore master key, which is created or loaded when the store is built.
 */
package com.syteren.wallet.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Thin wrapper around [EncryptedSharedPreferences].
 *
 * Uses AES-256-GCM values / AES-256-SIV keys backed by the Android Keystore.
 */
class SecureStore(context: Context) {

    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            "syteren_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String?) {
        // A null value removes the key, so a later getString returns null rather than a stored
        // value.
        prefs.edit().let { ed -> if (value == null) ed.remove(key) else ed.putString(key, value) }.apply()
    }

    /**
     * Removes every entry in the encrypted file; like the other writes, it is applied
     * asynchronously.
     */
    fun clear() { prefs.edit().clear().apply() }
}
