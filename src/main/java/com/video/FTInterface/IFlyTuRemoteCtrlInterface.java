/*
 * Declares remote-control operations: listing and launching server apps, and sending integer
 * commands.
 */
package com.video.FTInterface;

import java.util.List;

public interface IFlyTuRemoteCtrlInterface {
    void requestServerAppList(List<String> filterList);
    void startServerApp(String packageName);
    void sendRemoteCmd(int cmd);
    void startRemoteControl();
}
