/*
 * Wraps one Boolean, enable, in a value type.
 */
package com.ralledor.remote_ctrl_web.model

data class MediaUpdateEnable constructor(val enable: Boolean)
