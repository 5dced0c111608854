// Stand-in for the torsavel cast SDK (a vendor SDK, not served): the SDK's application state, its
// two services and the activity in front (which the mirror shows).
package com.torsavel.mobile.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.component.play.ScreenRecordService;

public class ClientApplication {
    private static final ClientApplication instance = new ClientApplication();
    private Context context;
    public volatile UdpService udpService;
    public volatile ScreenRecordService screenRecordService;
    private volatile Activity resumedActivity;

    public static ClientApplication getInstance() {
        return instance;
    }

    public void init(Context ctx) {
        Context application = ctx.getApplicationContext();
        boolean changed = application != context;
        context = application;
        if (changed && context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    resumedActivity = activity;
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    if (resumedActivity == activity) {
                        resumedActivity = null;
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    public Context getContext() {
        return context;
    }

    public UdpService getUdpService() {
        return udpService;
    }

    public ScreenRecordService getScreenRecordService() {
        return screenRecordService;
    }

    public Activity getResumedActivity() {
        return resumedActivity;
    }
}
