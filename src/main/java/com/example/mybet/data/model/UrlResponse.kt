/*
 * Gson envelope that wraps a GetUrl payload together with a status code and a message.
 */
package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

data class UrlResponse(
    @SerializedName("code") val code: Int = 400,
    @SerializedName("msg") val msg: String,
    @SerializedName("data") val data: GetUrl
) {
    /**
     * Success when the code is 0 or 200; the default 400 counts as failure.
     */
    val isSuccess: Boolean
        get() = code == 0 || code == 200
}
