// Stand-in for the torsavel cast SDK (a vendor SDK, not served): a touch pad; its touches go to the
// receiver as touch packets.
package com.torsavel.mobile.component.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.torsavel.mobile.sdk.TFFMobileApi;

public class TouchPadView extends FrameLayout {
    public TouchPadView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() > 0 && getHeight() > 0) {
            TFFMobileApi.getInstance().procTouchPadEvent(event, getWidth(), getHeight());
        }
        return true;
    }
}
