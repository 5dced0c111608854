/*
 * A screen-capture permission step with no UI of its own: it starts the system consent dialog,
 * returns the result, and closes.
 */
package com.video.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.video.FlyTuChannel;

/**
 * Shows nothing: asks the user for screen capture and hands the answer to
 * FlyTuChannel.onActivityResult2, which starts mirroring with it.
 */
public class EmptyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The request code is FlyTuChannel.SCREEN_CODE so that onActivityResult2 can tell this
        // answer apart.
        startActivityForResult(manager.createScreenCaptureIntent(), FlyTuChannel.SCREEN_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed on, a refusal included, and the activity finishes straight after,
        // so it never stays on the back stack.
        FlyTuChannel.onActivityResult2(requestCode, resultCode, data);
        finish();
    }
}
