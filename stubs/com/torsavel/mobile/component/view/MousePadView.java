// Stand-in for the torsavel cast SDK (a vendor SDK, not served): a mouse pad; a tap clicks at its
// place on the receiver's screen.
package com.torsavel.mobile.component.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.sdk.TFFMobileApi;

public class MousePadView extends FrameLayout {
    public MousePadView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            TFFMobileApi.getInstance().procClickEvent(event.getX() * GlobalData.g_server_screen_width / getWidth(),
                    event.getY() * GlobalData.g_server_screen_height / getHeight());
        }
        return true;
    }
}
