/*
 * Same shape as GetPath: one read-only string read from the JSON key path.
 */
package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

data class GetVersion(
    @SerializedName("path")val path : String
)
