/*
 * Gson-mapped payload that carries a single string read from the JSON key domain.
 */
package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

data class GetUrl(
    @SerializedName("domain") val domain : String
)
