/*
 * Holds a single port number as an immutable data value.
 */
package com.ralledor.remote_ctrl_web.model

data class SwitchScreenModel(
    val port :Int
)
