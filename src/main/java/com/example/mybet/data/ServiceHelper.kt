/*
 * Wraps the app's HTTP calls, all made through Ion with JSON mapped onto the model classes. getUrl
 * asks the api_url resource's /url endpoint for the site domain. checkProduct stores a server URL
 * and starts a product request against it. checkVersionApp waits on that request, then asks the
 * same server for the Android download path. The URL and pending request live in the companion
 * object, so every instance made through with shares them.
 */
package com.example.mybet.data

import android.content.Context
import com.example.mybet.R
import com.example.mybet.data.model.GetProduct
import com.example.mybet.data.model.PathResponse
import com.example.mybet.data.model.UrlResponse
import com.koushikdutta.async.future.Future
import com.koushikdutta.ion.Ion

/**
 * Talks to the API named by the `api_url` resource. The product fetched by checkProduct is kept
 * for checkVersionApp, which may be called before it has arrived.
 */
class ServiceHelper private constructor(private val context: Context) {

    fun getUrl(callback: (url: String?, msg: String?, status: Int, error: Exception?) -> Unit) {
        Ion.with(context)
            .load(context.getString(R.string.api_url) + "/url")
            .`as`(UrlResponse::class.java)
            .setCallback { error, response ->
                when {
                    // No parsed response means the request or parsing failed; this is reported as
                    // status 0 with Ion's error.
                    response == null -> callback(null, error?.message, 0, error)
                    response.isSuccess -> callback(response.data.domain, response.msg, response.code, null)
                    else -> callback(null, response.msg, response.code, null)
                }
            }
    }

    fun checkProduct(serverUrl: String) {
        Companion.serverUrl = serverUrl
        product = Ion.with(context).load("$serverUrl/system/product").`as`(GetProduct::class.java)
    }

    fun checkVersionApp(callback: (result: String, msg: String?) -> Unit) {
        // Without an earlier checkProduct call, the callback gets an empty result and no message
        // right away.
        val pending = product ?: return callback("", null)
        pending.setCallback { error, product ->
            if (product == null) return@setCallback callback("", error?.message)
            Ion.with(context)
                .load("$serverUrl/system/version/android?product=${product.product}")
                .`as`(PathResponse::class.java)
                .setCallback { failure, response ->
                    if (response?.isSuccess == true) callback(response.data.path, response.msg)
                    else callback("", response?.msg ?: failure?.message)
                }
        }
    }

    companion object {
        private var serverUrl = ""
        private var product: Future<GetProduct>? = null

        fun with(context: Context) = ServiceHelper(context)
    }
}
