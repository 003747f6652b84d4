package com.syteren.wallet.data.remote

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit

/**
 * OkHttp + Retrofit builder for the wapi.
 */
object SyteRenClient {

    /** Lenient JSON config tolerant of fields the wapi adds. */
    val json: Json = Json {
        ignoreUnknownKeys = true   // wapi may add fields
        explicitNulls = false      // omit nulls on encode
        isLenient = true           // tolerate non-strict JSON
        encodeDefaults = true      // emit default values
        coerceInputValues = true   // unknown enum value → fall back to default, not crash
    }

    /**
     * Builds a Retrofit-backed [SyteRenApi]. Cookies are kept in [cookieJar];
     * [onUnauthorized] is handed to [UnauthorizedInterceptor].
     */
    fun create(
        baseUrl: String,
        cookieJar: CookieJar,
        onUnauthorized: () -> Unit,
    ): SyteRenApi {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC // request line + status, no headers or bodies
        }
        // Application interceptors run in the order they are added, so UnauthorizedInterceptor
        // wraps the logger. retryOnConnectionFailure may resend a request, a POST included, after
        // a connection failure. The call timeout caps the whole call, retries included: connect 20
        // s plus read 45 s is 65 s, under the 70 s cap.
        val client = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .addInterceptor(UnauthorizedInterceptor(onUnauthorized))
            .addInterceptor(logging)
            .retryOnConnectionFailure(true)
            // Overall call timeout plus per-phase timeouts.
            .callTimeout(70, TimeUnit.SECONDS)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // Each create call builds its own OkHttpClient, with a separate connection pool and
        // dispatcher.
        return Retrofit.Builder()
            .baseUrl(baseUrl) // must end with '/' — Retrofit requirement
            .client(client)
            .addConverterFactory(
                json.asConverterFactory(
                    "application/json".toMediaType(),
                ),
            )
            .build()
            .create(SyteRenApi::class.java)
    }
}
