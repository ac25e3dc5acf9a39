/*
 * Mutable Gson-mapped payload inside AlertBaseUrlRequest. It has the same seven JSON keys as
 * AlertBody, and its var properties let callers change fields after parsing.
 */
package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

data class GetAlertData(
    @SerializedName("baseURL")
    var baseURL: String,
    @SerializedName("domain")
    var domain: String,
    @SerializedName("ldpID")
    var ldpID: String,
    @SerializedName("httpCode")
    var httpCode: Int,
    @SerializedName("response")
    var response: String,
    @SerializedName("remark")
    var remark: String,
    @SerializedName("type")
    var type: String
)
