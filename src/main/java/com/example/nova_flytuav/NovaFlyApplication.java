/*
 * Application class whose only job is to extend MultiDexApplication, giving the app multidex
 * support.
 */
package com.example.nova_flytuav;

import androidx.multidex.MultiDexApplication;

public class NovaFlyApplication extends MultiDexApplication {
}
