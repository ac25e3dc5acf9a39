/*
 * Gson-mapped payload that carries a single string read from the JSON key path.
 */
package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

data class GetPath(
    @SerializedName("path")val path : String
)
