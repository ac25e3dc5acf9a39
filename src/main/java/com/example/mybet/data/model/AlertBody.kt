/*
 * Gson-mapped record of seven fields that uses the same JSON keys as GetAlertData. Its properties
 * are read-only, so an instance cannot change after parsing.
 */
package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

data class AlertBody(
    @SerializedName("baseURL")
    val baseURL :String,
    @SerializedName("domain")
    val domain : String,
    @SerializedName("ldpID")
    val ldpID : String,
    @SerializedName("httpCode")
    val httpCode : Int,
    @SerializedName("response")
    val response : String,
    @SerializedName("remark")
    val remark : String,
    @SerializedName("type")
    val type : String
)
