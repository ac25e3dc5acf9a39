/*
 * Gson-mapped envelope that carries a status code, a message and a GetAlertData payload.
 */
package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

data class AlertBaseUrlRequest(
    @SerializedName("code") val code: Int = 400,
    @SerializedName("msg") val msg: String,
    @SerializedName("data") val data: GetAlertData
) {
    /**
     * Both 0 and 200 count as success; any other code, including 400, does not.
     */
    val isSuccess: Boolean
        get() = code == 0 || code == 200
}
