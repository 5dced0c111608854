/*
 * Converts dp to pixels by display density, so 10 dp at density 2.0 is 20 px.
 */
package com.ralledor.remote_ctrl_web.util

import android.content.Context

object UxUtil {

    fun dp2px(context: Context , dpValue : Float) : Float {
        var density = context.getResources().getDisplayMetrics().density //获取当前屏幕密度
        return dpValue * density
    }
}
