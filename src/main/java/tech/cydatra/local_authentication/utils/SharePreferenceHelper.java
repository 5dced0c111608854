/*
 * Stores and reads String and int values in a single private SharedPreferences file named by
 * DEFAULT_KEY_NAME, so every caller shares one key space. Writes use apply(), which updates memory
 * at once and writes to disk in the background.
 */
package tech.cydatra.local_authentication.utils;

import android.content.Context;
import android.content.SharedPreferences;

import static android.content.Context.MODE_PRIVATE;

/**
 * 将分享数据保存到偏好设置文件中
 * 键值对
 */

public class SharePreferenceHelper {
    //区分保存位置
    private static final String DEFAULT_KEY_NAME = "defaultKey";

    /**
     * 保存String类型的数据
     * @param context context
     * @param key 键
     * @param value 值
     */
    public  static void putString(Context context,String key,String value){
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_KEY_NAME,MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key,value).apply();
    }

    public static String getString(Context context,String key){
        SharedPreferences pref = context.getSharedPreferences(DEFAULT_KEY_NAME,MODE_PRIVATE);
        // A missing key returns an empty string, so an absent entry and a stored "" cannot be told
        // apart.
        return pref.getString(key,"");
    }

    public static void putInt(Context context,String key,int value){
        context.getSharedPreferences(DEFAULT_KEY_NAME,MODE_PRIVATE).edit().putInt(key,value).apply();
    }
    public static int getInt(Context context,String key){
       // A missing key returns 0, the same as a stored zero.
       return context.getSharedPreferences(DEFAULT_KEY_NAME,MODE_PRIVATE).getInt(key,0);
    }

}
