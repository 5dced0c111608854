// Stand-in for the torsavel cast SDK (a vendor SDK, not served): the screen-capture service. It
// holds the user's consent to capture the screen (the "result_data" of the start intent) and, with
// it, captures the activity in front as a JPEG; the device's own screen capture is not there.
package com.torsavel.mobile.component.play;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.torsavel.mobile.ui.ClientApplication;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ScreenRecordService extends Service {
    private volatile Intent projectionData;

    @Override
    public void onCreate() {
        super.onCreate();
        ClientApplication.getInstance().screenRecordService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent data = intent == null ? null : intent.getParcelableExtra("result_data");
        if (data != null) {
            projectionData = data;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopProjection();
        if (ClientApplication.getInstance().screenRecordService == this) {
            ClientApplication.getInstance().screenRecordService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** 0 while the consent to capture is held, 1 without it. */
    public int getStatus() {
        return projectionData != null ? 0 : 1;
    }

    public void stopProjection() {
        projectionData = null;
    }

    /** The activity in front as a JPEG (drawn on the main thread), or null without consent or activity. */
    public byte[] capture() {
        Activity activity = ClientApplication.getInstance().getResumedActivity();
        if (projectionData == null || activity == null) {
            return null;
        }
        FutureTask<byte[]> task = new FutureTask<>(() -> {
            View view = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            return out.size() < 60000 ? out.toByteArray() : null;
        });
        new Handler(Looper.getMainLooper()).post(task);
        try {
            return task.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            task.cancel(false);
            return null;
        }
    }
}
