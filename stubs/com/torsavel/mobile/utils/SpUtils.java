// Stand-in for the torsavel cast SDK (a vendor SDK, not served): the SDK's settings, kept in the
// app's shared preferences.
package com.torsavel.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavel.mobile.ui.ClientApplication;

public class SpUtils {
    private static SharedPreferences preferences() {
        return ClientApplication.getInstance().getContext().getSharedPreferences("torsavel_sdk", Context.MODE_PRIVATE);
    }

    public static void setParam(String key, Object value) {
        SharedPreferences.Editor editor = preferences().edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static Object getParam(String key, Object defaultValue) {
        SharedPreferences sp = preferences();
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        return sp.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }
}
