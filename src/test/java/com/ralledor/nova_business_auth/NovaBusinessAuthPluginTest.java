/*
 * Checks the nova_auth channel's authOcr method through Host. The call answers success with an
 * empty string at once, and the recognised text arrives later as a separate ocrResult message
 * toward Dart. A readable PNG must yield the text drawn on it, and a file that is not an image
 * must yield "-".
 */
package com.ralledor.nova_business_auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import host.Host;
import host.TextImage;

@RunWith(RobolectricTestRunner.class)
public class NovaBusinessAuthPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = Host.start(System.out);

    @After
    public void close() {
        host.close();
    }

    @Test
    public void authOcrAnswersThenSendsTheTextReadFromTheImage() throws Exception {
        // The image is 640 by 200 pixels with one line of capitals and digits. The check below
        // only needs the sent message to contain that phrase, so whatever surrounds it in the
        // result still passes.
        File png = TextImage.png(folder.getRoot(), "id.png", 640, 200, "HELLO NOVA 42");
        assertEquals("success \"\"", host.call("nova_auth", "authOcr", Map.of("path", png.getPath())).toString());
        // The answer and the result come separately, so the result is awaited for up to 30000 ms.
        // A null here means nothing was sent in time.
        String sent = host.awaitToDart("nova_auth ocrResult", 30000);
        assertNotNull(sent);
        assertTrue(sent, sent.contains("HELLO NOVA 42"));
    }

    @Test
    public void aFileThatIsNoImageGivesTheDashAnswer() throws Exception {
        File text = folder.newFile("notes.txt");
        Files.writeString(text.toPath(), "no image");
        host.call("nova_auth", "authOcr", Map.of("path", text.getPath()));
        assertEquals("nova_auth ocrResult {text: \"-\"}", host.awaitToDart("nova_auth ocrResult", 30000));
    }
}
