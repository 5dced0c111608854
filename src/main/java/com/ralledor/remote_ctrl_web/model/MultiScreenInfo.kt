/*
 * Pairs an rfbport number with a list of ScreenInfo monitors.
 */
package com.ralledor.remote_ctrl_web.model

data class MultiScreenInfo(val rfbport: Int, val monitors: List<ScreenInfo>) {
    override fun toString(): String {
        return "MultiScreenInfo:{rfbport:${rfbport},monitors:${monitors}}"
    }
}
