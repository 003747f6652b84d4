/*
 * Passes each request on unchanged and calls onUnauthorized when the response is 401, except for
 * paths containing /wapi/auth/; the response is always returned.
 */
package com.syteren.wallet.data.remote

import okhttp3.Interceptor
import okhttp3.Response

class UnauthorizedInterceptor(private val onUnauthorized: () -> Unit) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val resp = chain.proceed(req)
        // Auth endpoints are excluded from the unauthorized callback.
        if (resp.code == 401 && !req.url.encodedPath.contains("/wapi/auth/")) onUnauthorized()
        return resp
    }
}
