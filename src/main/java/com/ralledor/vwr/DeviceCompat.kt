package com.ralledor.vwr

import android.os.Build
import android.util.Log
import java.util.Locale

/**
 * Device compatibility utility for handling differences between Android and Harmony OS.
 * 用于处理 Android 和 Harmony 设备的兼容性问题
 */
object DeviceCompat {
    
    private const val TAG = "DeviceCompat"
    
    /**
     * Check if device is Huawei-like (Huawei/Honor/Harmony OS).
     * 判断是否是华为类设备（华为/荣耀/鸿蒙）
     * 
     * Detection strategy:
     * 1. Check manufacturer/brand
     * 2. Otherwise try to detect Harmony OS
     */
    fun isHuaweiLikeDevice(): Boolean {
        // Build fields can be null; an empty string then fails every contains check. Locale.ROOT
        // keeps the uppercase conversion independent of the device language.
        val manufacturer = (Build.MANUFACTURER?.uppercase(Locale.ROOT) ?: "")
        val brand = (Build.BRAND?.uppercase(Locale.ROOT) ?: "")
        
        // Check manufacturer and brand first
        val isHuaweiByManufacturer = manufacturer.contains("HUAWEI") || manufacturer.contains("HONOR")
        val isHuaweiByBrand = brand.contains("HUAWEI") || brand.contains("HONOR")
        
        // Harmony OS check only runs when manufacturer and brand don't match
        return isHuaweiByManufacturer || isHuaweiByBrand || isHarmonyOs()
    }
    
    /**
     * Try to detect Harmony OS using reflection.
     * 使用反射尝试检测鸿蒙系统
     * 
     * The method checks for "com.huawei.system.BuildEx" class.
     */
    private fun isHarmonyOs(): Boolean {
        // Any failure, such as a missing class or method, counts as not Harmony.
        return try {
            val buildExClass = Class.forName("com.huawei.system.BuildEx")
            val osBrand = buildExClass.getMethod("getOsBrand")
            // The receiver is null because getOsBrand is invoked as a static method.
            val result = osBrand.invoke(null)
            val resultString = result as? String
            // A non-String or null result gives false.
            resultString?.uppercase(Locale.ROOT)?.contains("HARMONY") == true
        } catch (ex: Exception) {
            false
        }
    }
    
    /**
     * Log device information for debugging.
     * 记录设备信息用于调试
     */
    fun logDeviceInfo() {
        // Written with android.util.Log, not FileLogger, so this line does not reach the file log.
        Log.i(TAG, "Device: MANUFACTURER=${Build.MANUFACTURER}, BRAND=${Build.BRAND}, MODEL=${Build.MODEL}, " +
                "huaweiLike=${isHuaweiLikeDevice()}, skipPlayback=${shouldSkipPlaybackAudio()}")
    }

    /** 是否对 STT 跳过播放期间录音。当前统一返回 false。 */
    fun shouldSkipPlaybackAudio(): Boolean = false
}
