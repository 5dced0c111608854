/*
 * Carries the startCtrl arguments to WebViewActivity as a Serializable Intent extra, with toString
 * listing all eight fields for logging.
 */
package com.ralledor.remote_ctrl_web.model

import java.io.Serializable

/**
 * url holds the channel's htmlUrl argument.
 */
data class RemoteCtrlData(val url: String,
                          val sourceName: String,
                          val bigBg: String,
                          val markStatus: Int,
                          val screenStr: String,
                          val themeName: String,
                          val language: String,
                          val isDisplayTitle: Boolean): Serializable {

    override fun toString(): String {
        return "RemoteCtrlData:{url:${url},sourceName:${sourceName},bigBg:${bigBg},markStatus:${markStatus}}," +
                "screenStr: $screenStr,themeName:${themeName},language:${language},isDisplayTitle:$isDisplayTitle"
    }
}
