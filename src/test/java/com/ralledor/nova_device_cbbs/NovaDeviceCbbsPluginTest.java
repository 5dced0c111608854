package com.ralledor.nova_device_cbbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

/** The camera stand-in keeps cameras for the whole run, so each test uses its own loopback address. */
@RunWith(RobolectricTestRunner.class)
public class NovaDeviceCbbsPluginTest {
    private final Host host = Host.start(System.out);

    @After
    public void close() {
        host.close();
    }

    /**
     * A single argument is passed as it is and several go as a list. A lone null therefore needs
     * the (Object) cast, or args would be a null array and args.length would throw.
     */
    private Object call(String method, Object... args) {
        return host.call("nova_device_cbbs", method, args.length == 1 ? args[0] : Arrays.asList(args)).value;
    }

    /** [ip, user, pwd] followed by more arguments. */
    private static List<Object> cam(String ip, Object... more) {
        // admin and pw are the credentials the sessions below accept. Calls testing a wrong
        // password build their list by hand instead.
        List<Object> args = new ArrayList<>(Arrays.asList(ip, "admin", "pw"));
        args.addAll(Arrays.asList(more));
        return args;
    }

    private Object callCam(String method, String ip, Object... more) {
        return host.call("nova_device_cbbs", method, cam(ip, more)).value;
    }

    /**
     * Saves the current position as a new preset (an empty number takes the next free one). It
     * then reads the last list entry as that preset, which relies on new presets being appended at
     * the end.
     */
    private JSONObject position(String ip, String presetName) throws Exception {
        callCam("presetSet", ip, "", presetName);
        List<?> presets = (List<?>) callCam("getPresetList", ip);
        JSONObject preset = new JSONObject((String) presets.get(presets.size() - 1));
        assertEquals(presetName, preset.getString("Name"));
        return preset.getJSONObject("PTZPosition");
    }

    @Test
    public void deviceInformationComesFromTheDevice() throws Exception {
        // The version is fixed, and the device id must be the platform's ANDROID_ID.
        assertEquals("1.0.0", call("getAppVersion", (Object) null));
        assertEquals(Settings.Secure.getString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID), call("getDeviceId", (Object) null));
        JSONObject info = new JSONObject((String) call("getDeviceInfo", (Object) null));
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), info.getString("cpuCores"));
        long total = info.getLong("ramTotalMemory");
        assertTrue(total > 0);
        // Used and available RAM must add up exactly to the total. The fields checked on the next
        // line only need to be present.
        assertEquals(total, info.getLong("ramUsedMemory") + info.getLong("ramAvailMemory"));
        assertTrue(info.has("wifiSpeed") && info.has("internalTotalMemory") && info.has("cpuTemperature"));
    }

    @Test
    public void onlyAddressesOfThisMachineAnswer() {
        assertEquals("127.0.0.10,,", call("getPtzIpString", Arrays.asList("127.0.0.10", "192.0.2.1")));
        assertEquals("", call("getPtzIpString", new ArrayList<>()));
        assertEquals(true, call("OnvifcontrolPing", "127.0.0.10"));
        assertEquals(false, call("OnvifcontrolPing", "192.0.2.1"));
        assertEquals(true, call("OnvifcontrolCheckOnvif", "127.0.0.10"));
        // createOnvifInterface answers [ip, success], and an address that does not answer gives
        // false.
        assertEquals(Arrays.asList("192.0.2.1", false), callCam("createOnvifInterface", "192.0.2.1"));
    }

    @Test
    public void aSessionGivesTheStreamAndTheCapabilitiesForItsCredentialsOnly() {
        assertEquals(Arrays.asList("127.0.0.11", true), callCam("createOnvifInterface", "127.0.0.11"));
        // The flag decides whether credentials go into the URL. false gives the bare rtsp address,
        // and 1 puts user:password@ before the host.
        assertEquals("rtsp://127.0.0.11:554/onvif1", callCam("getVideoUrl", "127.0.0.11", false));
        assertEquals("rtsp://admin:pw@127.0.0.11:554/onvif1", callCam("getVideoUrl", "127.0.0.11", 1));
        for (String check : new String[]{"OnvifcontrolCheckAuth", "OnvifcontrolHasPtz", "OnvifcontrolCheckIris",
                "OnvifcontrolCheckZoom", "OnvifcontrolCheckFocus"}) {
            assertEquals(check, true, callCam(check, "127.0.0.11"));
        }
        // Checks are tied to the credentials: a wrong password fails the auth check and cannot
        // open a session.
        assertEquals(false, call("OnvifcontrolCheckAuth", "127.0.0.11", "admin", "wrong"));
        assertEquals(Arrays.asList("127.0.0.11", false), call("createOnvifInterface", "127.0.0.11", "admin", "wrong"));
        // After release the address has no session, so getVideoUrl answers empty.
        assertEquals(true, callCam("releaseOnvifInterface", "127.0.0.11"));
        assertEquals("", callCam("getVideoUrl", "127.0.0.11", false));
    }

    @Test
    public void movesTurnTheCameraAndNeedASession() throws Exception {
        callCam("createOnvifInterface", "127.0.0.12");
        // Each move shifts the position by its speed. Up 0.5 gives y 0.5 and right 0.25 gives x
        // 0.25. Left-down 0.1 then gives x 0.15 and y 0.4, and zoom 0.3 gives zoom 0.3; stops and
        // focus leave the position alone.
        assertEquals(true, callCam("upAction", "127.0.0.12", 0.5));
        assertEquals(true, callCam("rightAction", "127.0.0.12", 0.25));
        assertEquals(true, callCam("leftDownAction", "127.0.0.12", 0.1));
        assertEquals(true, callCam("bigZoomAction", "127.0.0.12", 0.3));
        assertEquals(true, callCam("ptStopAction", "127.0.0.12"));
        assertEquals(true, callCam("zoomStopAction", "127.0.0.12"));
        assertEquals(true, callCam("smallFocusAction", "127.0.0.12", "fast"));
        JSONObject at = position("127.0.0.12", "here");
        assertEquals(0.15, at.getJSONObject("PanTilt").getDouble("x"), 1e-9);
        assertEquals(0.4, at.getJSONObject("PanTilt").getDouble("y"), 1e-9);
        assertEquals(0.3, at.getJSONObject("Zoom").getDouble("x"), 1e-9);

        // Moves answer false for an address without a session, for a call missing its speed, and
        // for a blank address.
        assertEquals(false, callCam("upAction", "127.0.0.99", 0.5));
        assertEquals(false, call("upAction", "127.0.0.12", "admin"));
        assertEquals(false, call("upAction", " ", "admin", "pw", 0.5));
    }

    @Test
    public void presetsAreKeptCalledAndListedFourAtMost() throws Exception {
        callCam("createOnvifInterface", "127.0.0.13");
        callCam("upAction", "127.0.0.13", 0.5);
        // presetSet answers the preset number. An explicit "1" is used as given, and an empty
        // number takes the next free one, here "2".
        assertEquals("1", callCam("presetSet", "127.0.0.13", "1", "door"));
        callCam("downAction", "127.0.0.13", 1.0);
        assertEquals("2", callCam("presetSet", "127.0.0.13", "", "floor"));
        // Calling preset 1 returns y to 0.5 after the move down by 1.0, so "back" is saved there.
        assertEquals(true, callCam("presetCall", "127.0.0.13", "1"));
        assertEquals(0.5, position("127.0.0.13", "back").getJSONObject("PanTilt").getDouble("y"), 1e-9);
        // An unknown preset number is an error answer, not false.
        assertEquals("error", host.call("nova_device_cbbs", "presetCall", cam("127.0.0.13", "9")).kind);
        callCam("presetSet", "127.0.0.13", "", "fifth");
        // door, floor, back and fifth make four entries.
        assertEquals(4, ((List<?>) callCam("getPresetList", "127.0.0.13")).size());
        // Without a session the list is empty and presetSet answers the empty string.
        assertEquals(new ArrayList<>(), callCam("getPresetList", "127.0.0.98"));
        assertEquals("", callCam("presetSet", "127.0.0.98", "1", "x"));
    }
}
