// Stand-in for the torsavel cast SDK (a vendor SDK, not served): the mirror's sending thread. About
// five times a second it sends the receiver a JPEG of the screen ("FRAME"), unless mirror_pause is
// 1, until StopLockObject's flag is 1 or it is interrupted.
package com.torsavel.mobile.component.play;

import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.ui.ClientApplication;

public class VideoRecordThread extends Thread {
    public static volatile int mirror_pause = 0;
    private final UdpService service;
    private final String ip;

    public VideoRecordThread(UdpService service, String ip) {
        super("torsavel-mirror");
        setDaemon(true);
        this.service = service;
        this.ip = ip;
    }

    @Override
    public void run() {
        StopLockObject lock = StopLockObject.getInstance();
        for (int frame = 0; ; frame++) {
            synchronized (lock) {
                try {
                    if (lock.getLockFlag() == 1) {
                        return;
                    }
                    lock.wait(200);
                    if (lock.getLockFlag() == 1) {
                        return;
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
            ScreenRecordService screen = ClientApplication.getInstance().getScreenRecordService();
            byte[] jpeg = mirror_pause == 1 || screen == null ? null : screen.capture();
            if (jpeg != null) {
                service.send(ip, jpeg, "FRAME", frame);
            }
        }
    }
}
