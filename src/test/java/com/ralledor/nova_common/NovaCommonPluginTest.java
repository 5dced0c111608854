/*
 * Drives the nova_common channel through Host and checks three methods against the Android
 * framework as Robolectric models it. These are the external storage path, DES encryption answered
 * as Base64, and a keyboard request whose effect shows only after a delay.
 */
package com.ralledor.nova_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class NovaCommonPluginTest {
    private final Host host = Host.start(System.out);

    @After
    public void close() {
        host.close();
    }

    @Test
    public void externalStoragePathIsTheMountedStorage() {
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                host.call("nova_common", "getExternalStoragePath", null).value);
    }

    /** Expected values from `openssl enc -des-ecb -K 3132333435363738 | base64`. */
    @Test
    public void desCryptEncryptsUnderTheKeyAndAnswersEmptyWithoutOne() {
        assertEquals("KNugLrX23UddguNoHIO7dw==", desCrypt("hello world", "12345678"));
        // Only the first eight key characters count, so a longer key that starts with the same
        // eight gives the same ciphertext.
        assertEquals("KNugLrX23UddguNoHIO7dw==", desCrypt("hello world", "12345678 and more"));
        // An empty text, a key of seven characters and a null text all answer the empty string
        // rather than an error.
        assertEquals("", desCrypt("", ""));
        assertEquals("", desCrypt("hello world", "1234567"));
        assertEquals("", desCrypt(null, "12345678"));
    }

    /**
     * Packs text and key as a two-item list, the argument shape desCrypt takes; Arrays.asList
     * keeps a null text as an element.
     */
    private Object desCrypt(String text, String key) {
        return host.call("nova_common", "desCrypt", Arrays.asList(text, key)).value;
    }

    @Test
    public void showKeyboardAnswersTrueThenTogglesTheKeyboard() {
        InputMethodManager imm = (InputMethodManager) host.app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The call answers true at once, yet the soft input is still hidden. It is visible only
        // after idling 600 ms, so the toggle is scheduled with a delay of at most that.
        assertEquals(true, host.call("nova_common", "showKeyboard", null).value);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        host.idle(600);
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }
}
