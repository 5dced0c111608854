/*
 * Calls getPlatformVersion over each plug-in channel of a freshly started Host and compares the
 * text of each reply, closing the host after every test.
 */
package host;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: every plug-in the host attaches answers getPlatformVersion. */
@RunWith(RobolectricTestRunner.class)
public class PlatformVersionTest {
    private final Host host = Host.start(System.out);

    @After
    public void close() {
        host.close();
    }

    @Test
    public void everyPluginAnswersItsPlatformVersion() {
        for (String channel : new String[]{"nova_core", "nova_common", "nova_auth", "nova_ocr", "nova_device_cbbs"}) {
            // The expected reply is success with "Android " and the running SDK's release in
            // quotes. The channel name is the assertion message, so a failure names the plug-in.
            assertEquals(channel, "success \"Android " + Build.VERSION.RELEASE + "\"",
                    host.call(channel, "getPlatformVersion", null).toString());
        }
    }
}
