/*
 * Open base class holding a code and a message that subclasses can override; the defaults are 400
 * and empty.
 */
package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

open class BaseResponse(
    @SerializedName("code")open val code: Int = 400,
    @SerializedName("msg")open val msg : String = ""
)
