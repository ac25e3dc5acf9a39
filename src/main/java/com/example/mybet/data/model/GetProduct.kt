/*
 * Gson-mapped pair of read-only strings: a product name and its version.
 */
package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

data class GetProduct(
    @SerializedName("product")
    val product: String,
    @SerializedName("version")
    val version: String
)
