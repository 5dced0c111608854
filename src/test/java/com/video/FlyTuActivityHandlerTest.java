/*
 * Feeds numbered messages into FlyTuActivityHandler and watches the receiveMessage lines it sends
 * to Dart on plugins.video/FlyTuSDK. Play messages must arrive as JSON with a message name, code
 * and obj. Connect results and the timeout must end the task waiting under connectDevice. Device
 * list updates must add each new receiver once, and screen-control stops must reset GlobalData's
 * running flag. ChannelSyncTask.allTask and GlobalData are static, so tests clear or restore them.
 */
package com.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.GlobalData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class FlyTuActivityHandlerTest {
    private static final String RECEIVE = "plugins.video/FlyTuSDK receiveMessage ";
    private final Host host = Host.start(System.out);
    private final FlyTuActivityHandler handler = new FlyTuActivityHandler(host.main.get());

    @After
    public void close() {
        // allTask is static and outlives this instance, so it is emptied to keep leftover tasks
        // out of later tests.
        ChannelSyncTask.allTask.clear();
        host.close();
    }

    /**
     * Calls handleMessage directly with the code as both what and its second argument, then waits
     * up to 300 ms for a receiveMessage line. The text after the prefix is turned by Host.parse
     * into a JSON string and then into a JSONObject; null means nothing was sent.
     */
    private JSONObject handle(int what, Object obj) throws InterruptedException {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        handler.handleMessage(msg, what);
        String line = host.awaitToDart(RECEIVE, 300);
        return line == null ? null : JSON.parseObject((String) Host.parse(line.substring(RECEIVE.length())));
    }

    /** A connect waiting for 4239, failing on 4240, 4252 and the timeout's -1; keeps how it ended. */
    private static final class Connect implements ChannelSyncTask {
        /**
         * Records each end, success or error, in order, so a test can see that it ended once and
         * how.
         */
        final List<Integer> ended = new ArrayList<>();
        /**
         * Runs after a success is recorded; the chained test uses it to add the next task from
         * inside onSuccess.
         */
        Runnable then = () -> {};

        @Override
        public int runnable() {
            return 0;
        }

        @Override
        public int onGetSuccessCode() {
            return 4239;
        }

        @Override
        public List<Integer> onGetFailedCodes() {
            return Arrays.asList(4240, 4252, -1);
        }

        @Override
        public void onSuccess() {
            ended.add(4239);
            then.run();
        }

        @Override
        public void onError(int code, String message) {
            ended.add(code);
        }
    }

    @Test
    public void playMessagesReachDartWithTheirValues() throws Exception {
        // 4107 carries its value as progress, and 4298 with no value reports progress -10000.
        JSONObject progress = handle(4107, 42);
        assertEquals("UPDATE_POS_UI", progress.getString("message"));
        assertEquals(42, progress.getJSONObject("obj").getIntValue("progress"));
        assertEquals(-10000, handle(4298, null).getJSONObject("obj").getIntValue("progress"));
        // 4300 sends its code and an empty obj even when given a value.
        JSONObject paused = handle(4300, true);
        assertEquals(4300, paused.getIntValue("code"));
        assertEquals("{}", paused.getString("obj"));
        assertEquals("DOCUMENT_PLAY_NO_WPS", handle(4216, null).getString("message"));
        assertEquals("REFUSE_PLAY_BY_SOME_REASON", handle(4256, null).getString("message"));
    }

    @Test
    public void connectResultsAndTheTimeoutEndTheWaitingTaskOnly() throws Exception {
        Connect connect = new Connect();
        // Adding a second task under the same key ends the new one at once with -1, while the
        // first keeps waiting.
        ChannelSyncTask.addTask("connectDevice", connect);
        Connect again = new Connect();
        ChannelSyncTask.addTask("connectDevice", again);
        assertEquals(Arrays.asList(-1), again.ended);
        // Failure code 4252 ends the waiting task with that code and sends nothing to Dart.
        assertNull(handle(4252, null));
        assertEquals(Arrays.asList(4252), connect.ended);

        Connect timedOut = new Connect();
        ChannelSyncTask.addTask("connectDevice", timedOut);
        // 4098 ends the waiting task with -1 and leaves the map empty.
        assertNull(handle(4098, null));
        assertEquals(Arrays.asList(-1), timedOut.ended);
        assertEquals(0, ChannelSyncTask.allTask.size());

        Connect first = new Connect();
        Connect next = new Connect();
        // The task is removed before onSuccess runs, so a task added from inside onSuccess takes
        // its place and stays waiting instead of being refused.
        first.then = () -> ChannelSyncTask.addTask("connectDevice", next);
        ChannelSyncTask.addTask("connectDevice", first);
        assertNull(handle(4239, null));
        assertEquals(Arrays.asList(4239), first.ended);
        assertEquals(Arrays.asList(), next.ended);
        assertEquals(next, ChannelSyncTask.allTask.get("connectDevice"));
    }

    @Test
    public void deviceListTakesEachNewReceiverOnce() throws Exception {
        DeviceInfo first = new DeviceInfo();
        first.ip = "10.9.8.7";
        // Message 4208 copies GlobalData's devices into FlyTuManager's list. A device whose ip is
        // already listed is not added again, and the first object stays.
        GlobalData.clearDevices();
        GlobalData.addDevice(first);
        handle(4208, null);
        DeviceInfo renamed = new DeviceInfo();
        renamed.ip = "10.9.8.7";
        renamed.devname = "renamed";
        DeviceInfo second = new DeviceInfo();
        second.ip = "10.9.8.6";
        GlobalData.addDevice(renamed);
        GlobalData.addDevice(second);
        handle(4208, null);
        List<DeviceInfo> listed = new ArrayList<>();
        // The list comes through getInstance and is shared, so only this test's 10.9.8.x addresses
        // are counted.
        for (DeviceInfo info : FlyTuManager.getInstance().getDeviceInfoList()) {
            if (info.ip.startsWith("10.9.8.")) {
                listed.add(info);
            }
        }
        assertEquals(2, listed.size());
        assertEquals(first, listed.get(0));
    }

    @Test
    public void screenPlayEndsOnHeartbeatTimeoutOrRefusalWithoutTellingDart() throws Exception {
        host.idle(50);
        GlobalData.CURRENT_SELECTED_IP = "127.0.0.2";
        // Codes 4303 and 4248 both reset tag_screencontrol_running from 1 to 0 without sending
        // anything to Dart.
        for (int code : new int[]{4303, 4248}) {
            GlobalData.tag_screencontrol_running = 1;
            assertNull(handle(code, null));
            assertEquals(0, GlobalData.tag_screencontrol_running);
        }
        // 4206 does reach Dart, named STOP_MIRROR.
        assertEquals("STOP_MIRROR", handle(4206, null).getString("message"));
        // CURRENT_SELECTED_IP is static, so it is reset for later tests.
        GlobalData.CURRENT_SELECTED_IP = "";
    }
}
