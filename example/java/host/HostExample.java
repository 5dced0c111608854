package host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The start: under Robolectric, attaches every plug-in to the engine stand-in and runs the calls
 * read from the file that -Dcalls names (standard input for "-"), printing what comes back.
 * -Dlog=true prints Android's log to standard error.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(HostExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException, InterruptedException {
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.err;
        }
        String calls = System.getProperty("calls", "-");
        Reader in = calls.equals("-") ? new InputStreamReader(System.in) : new FileReader(calls);
        try (Host host = Host.start(System.out); BufferedReader reader = new BufferedReader(in)) {
            host.run(reader);
        }
    }
}
