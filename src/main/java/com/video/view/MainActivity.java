package com.video.view;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Flutter host activity. It adds nothing to FlutterActivity.
 */
public class MainActivity extends FlutterActivity {
}
