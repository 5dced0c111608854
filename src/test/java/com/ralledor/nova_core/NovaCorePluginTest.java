/*
 * Checks the nova_core channel through Host. The storage path must match Robolectric's mounted
 * storage, total memory must match the machine running the test, and an unrecognised method must
 * get the notImplemented answer.
 */
package com.ralledor.nova_core;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class NovaCorePluginTest {
    private final Host host = Host.start(System.out);

    @After
    public void close() {
        host.close();
    }

    @Test
    public void externalStoragePathIsTheMountedStorage() {
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                host.call("nova_core", "getExternalStoragePath", null).value);
    }

    @Test
    public void totalMemoryIsTheMachinesInMegabytes() throws Exception {
        // Reads the real /proc/meminfo, so this test needs a Linux machine. MemTotal is in kB, and
        // integer division by 1024 gives megabytes; for example, 16384000 kB gives 16000.
        Matcher m = Pattern.compile("MemTotal:\\s+(\\d+) kB").matcher(Files.readString(Paths.get("/proc/meminfo")));
        m.find();
        assertEquals((int) (Long.parseLong(m.group(1)) / 1024), host.call("nova_core", "getTotalMemoryMB", null).value);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", host.call("nova_core", "nothing", null).kind);
    }
}
