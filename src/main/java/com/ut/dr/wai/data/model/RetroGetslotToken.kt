/*
 * Gson-mapped reply whose "success" field fills status and "token" fills token.
 */
package com.ut.dr.wai.data.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class RetroGetslotToken(
    @field:SerializedName("success")
    val status: Boolean,
    @field:SerializedName("token")
    val token: String,
)
