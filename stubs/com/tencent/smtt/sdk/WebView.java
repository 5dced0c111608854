// Stand-in for the X5 (Tencent TBS) WebView, which is not served: the platform WebView, whose
// members getSettings().setJavaScriptEnabled, setBackgroundColor, loadUrl and destroy the code calls.
package com.tencent.smtt.sdk;

import android.content.Context;

public class WebView extends android.webkit.WebView {
    public WebView(Context context) {
        super(context);
    }
}
