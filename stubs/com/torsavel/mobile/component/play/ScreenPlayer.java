// Stand-in for the torsavel cast SDK (a vendor SDK, not served): the player of the receiver's
// screen. It holds the view it is attached to and passes clicks, marking pen and play mode on to
// the receiver; it draws no stream (no renderer here).
package com.torsavel.mobile.component.play;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.component.net.UdpService;

public class ScreenPlayer {
    private final UdpService service;
    private RelativeLayout view;
    private volatile int playMode;
    private volatile boolean paintLine;

    public ScreenPlayer(UdpService service) {
        this.service = service;
    }

    public void attachView(RelativeLayout container) {
        view = container;
    }

    public void detachView() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }

    public void setPlayMode(int mode) {
        playMode = mode;
        service.send(GlobalData.CURRENT_SELECTED_IP, null, "PLAY_MODE", mode);
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setMarkingPen(int mode, int color) {
        service.send(GlobalData.CURRENT_SELECTED_IP, null, "PEN", mode, color);
    }

    public void clickAt(float x, float y) {
        service.send(GlobalData.CURRENT_SELECTED_IP, null, "CLICK", x, y);
    }

    public boolean hasPaintLine() {
        return paintLine;
    }

    public void setPaintLine(boolean paintLine) {
        this.paintLine = paintLine;
    }
}
