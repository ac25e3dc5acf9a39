/*
 * Checks that Gson maps each API response shape onto the model classes, including the nested data
 * objects. It also checks that isSuccess is true for codes 0 and 200 and for no other code tried.
 */
package com.example.mybet.data.model

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class ResponseModelsTest {
    private val gson = Gson()

    @Test
    fun gsonReadsApiJson() {
        val url = gson.fromJson("""{"code":200,"msg":"success","data":{"domain":"http://site?app=android"}}""", UrlResponse::class.java)
        assertEquals("http://site?app=android", url.data.domain)
        val path = gson.fromJson("""{"code":0,"msg":"ok","data":{"path":"a-b-c.apk"}}""", PathResponse::class.java)
        assertEquals("a-b-c.apk", path.data.path)
        // The comparison relies on GetProduct being equal by value.
        assertEquals(GetProduct("p1", "v1"), gson.fromJson("""{"product":"p1","version":"v1"}""", GetProduct::class.java))
        val alert = gson.fromJson(
            """{"code":400,"msg":"bad","data":{"baseURL":"b","domain":"d","ldpID":"l","httpCode":502,"response":"r","remark":"m","type":"t"}}""",
            AlertBaseUrlRequest::class.java
        )
        assertEquals(GetAlertData("b", "d", "l", 502, "r", "m", "t"), alert.data)
        assertEquals("bad", alert.msg)
    }

    @Test
    fun onlyCodesZeroAnd200AreSuccess() {
        // Each success code is tried with its neighbours on both sides, plus 400 and 500.
        for (code in listOf(-1, 0, 1, 199, 200, 201, 400, 500)) {
            // Data is null, so only the code can decide the result.
            val json = """{"code":$code,"msg":"","data":null}"""
            val expected = code == 0 || code == 200
            assertEquals(expected, gson.fromJson(json, UrlResponse::class.java).isSuccess)
            assertEquals(expected, gson.fromJson(json, PathResponse::class.java).isSuccess)
            assertEquals(expected, gson.fromJson(json, AlertBaseUrlRequest::class.java).isSuccess)
        }
    }
}
