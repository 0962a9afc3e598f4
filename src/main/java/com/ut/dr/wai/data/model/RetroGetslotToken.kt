package com.ut.dr.wai.data.model

import androidx.annotation.Keep

import c3.b_2

/**
 * The property status is bound under the name "success", not "status".
 */
@Keep
data class RetroGetslotToken(
    @field:b_2("success")
    val status: Boolean,
    @field:b_2("token")
    val token: String,
)
