/*
 * Declares the activity lifecycle hooks an implementation receives, plus calls that start and stop
 * an SDK given a Context.
 */
package com.video.FTInterface;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

public interface IFlyTuCtrlInterface {
    void doActivityCreate(Activity activity, WindowManager windowManager);

    void doActivityResume();

    void doActivityPause();

    void doActivityDestroy(Context context);

    void initTffSdk(Context context);

    void stopTffSdk(Context context);
}
