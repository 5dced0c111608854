/*
 * Drives the nova_ocr plug-in through a Host. authOcr must answer success with an empty string at
 * once, and the recognised text then arrives as an ocrResult message toward Dart that carries the
 * same path. The images are PNGs drawn by TextImage in a temporary folder.
 */
package tech.cydatra.nova_ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import host.Host;
import host.TextImage;

@RunWith(RobolectricTestRunner.class)
public class NovaOCRPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = Host.start(System.out);

    @After
    public void close() {
        host.close();
    }

    private String ocr(String path, int percent) throws InterruptedException {
        assertEquals("success \"\"", host.call("nova_ocr", "authOcr", Map.of("path", path, "ocrPercent", percent)).toString());
        // Waits up to 30 s for the message, since it arrives only after the call has answered.
        // Null means no message came.
        String sent = host.awaitToDart("nova_ocr ocrResult", 30000);
        assertNotNull(sent);
        assertTrue(sent, sent.contains("path: \"" + path + "\""));
        return sent;
    }

    @Test
    public void authOcrAnswersThenSendsTheTextAndPath() throws Exception {
        File png = TextImage.png(folder.getRoot(), "card.png", 640, 200, "HELLO NOVA 42");
        assertTrue(ocr(png.getPath(), 100).contains("HELLO NOVA 42"));
    }

    @Test
    public void aSmallerPercentReadsOnlyTheCentre() throws Exception {
        File png = TextImage.png(folder.getRoot(), "lines.png", 800, 600, "ALPHA", "MID 5", "OMEGA");
        String all = ocr(png.getPath(), 100);
        assertTrue(all, all.contains("ALPHA") && all.contains("MID 5") && all.contains("OMEGA"));
        // At 50 percent only the middle line may be read. In this 800x600 image the baselines are
        // 117, 317 and 517, and only MID 5 is expected in the centre region.
        String centre = ocr(png.getPath(), 50);
        assertTrue(centre, centre.contains("MID 5"));
        assertFalse(centre, centre.contains("ALPHA") || centre.contains("OMEGA"));
    }

    @Test
    public void aMissingImageIsReportedByName() throws Exception {
        // A path to no file still answers success, then sends the text "imgPath is empty".
        assertTrue(ocr("/no/such.png", 100).contains("text: \"imgPath is empty\""));
    }
}
