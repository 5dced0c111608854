// Stand-in for the Flutter embedding's FlutterActivity: a plain Activity that, like the real one,
// attaches the running engines' activity-aware plug-ins to itself when created and detaches them
// when destroyed. It draws no Flutter UI.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaches every running engine here; Flutter's FlutterActivity attaches only its own
        // engine.
        for (FlutterEngine engine : FlutterEngine.running()) {
            engine.attachToActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        for (FlutterEngine engine : FlutterEngine.running()) {
            engine.detachFromActivity(this);
        }
        super.onDestroy();
    }
}
