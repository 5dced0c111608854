/*
 * Flutter activity that passes each of its four lifecycle callbacks, together with itself, to
 * ShareMainLife.
 */
package com.video.view;

import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;

import tech.cydatra.EnumLifeState;
import tech.cydatra.ShareMainLife;

/**
 * Flutter host activity. Its lifecycle is told to ShareMainLife's listeners.
 */
public class MainActivity extends FlutterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first, so listeners are told only after Flutter has handled
        // creation.
        super.onCreate(savedInstanceState);
        ShareMainLife.notify(EnumLifeState.onActivityCreate, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ShareMainLife.notify(EnumLifeState.onActivityResume, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ShareMainLife.notify(EnumLifeState.onActivityPause, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShareMainLife.notify(EnumLifeState.onActivityDestroy, this);
    }
}
