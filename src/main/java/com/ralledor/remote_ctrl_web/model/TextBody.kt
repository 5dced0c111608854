/*
 * Pairs text contents with an integer type key that defaults to zero and can be changed later.
 */
package com.ralledor.remote_ctrl_web.model

data class TextBody(
    val contents: String
    , var typeKey: Int = 0
)
