package com.ralledor.remote_ctrl_web.model

/**
 * 记号Type
 */
data class MaskType constructor(val displayIndex: Int,
                                val markStatus: Int,
                                val markTerminus: Float)
