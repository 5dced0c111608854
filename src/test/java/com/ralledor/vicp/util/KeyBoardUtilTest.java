/*
 * Checks KeyBoardUtil.keyCode2Str, which turns a key-down event into the text sent for it.
 * Letters, digits and symbols give a character with shift applied. Enter, Space and Backspace give
 * words. An unknown code gives the event's own characters, and unmapped keys such as Tab give an
 * empty string.
 */
package com.ralledor.vicp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyBoardUtilTest {
    /**
     * These are the flags a left shift key sets: the general shift bit plus its side bit.
     */
    private static final int LEFT_SHIFT = KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;

    private static String key(int keyCode, int metaState) {
        return KeyBoardUtil.INSTANCE.keyCode2Str(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
    }

    @Test
    public void lettersDigitsAndSymbolsFollowEitherShift() {
        assertEquals("a", key(KeyEvent.KEYCODE_A, 0));
        assertEquals("Z", key(KeyEvent.KEYCODE_Z, LEFT_SHIFT));
        assertEquals("@", key(KeyEvent.KEYCODE_2, LEFT_SHIFT));
        assertEquals("?", key(KeyEvent.KEYCODE_SLASH, LEFT_SHIFT));
        assertEquals("\"", key(KeyEvent.KEYCODE_APOSTROPHE, LEFT_SHIFT));
        // Right shift works the same, and Num Lock held with shift does not stop upper case.
        assertEquals("@", key(KeyEvent.KEYCODE_2, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_RIGHT_ON));
        assertEquals("Q", key(KeyEvent.KEYCODE_Q, LEFT_SHIFT | KeyEvent.META_NUM_LOCK_ON));
        assertEquals("", key(KeyEvent.KEYCODE_TAB, 0));
    }

    @Test
    public void enterSpaceAndBackspaceAreWordsAndSpecial() {
        // Enter gives the word "enter" even with shift held.
        assertEquals("enter", key(KeyEvent.KEYCODE_ENTER, LEFT_SHIFT));
        assertEquals("space", key(KeyEvent.KEYCODE_SPACE, 0));
        assertEquals("backspace", key(KeyEvent.KEYCODE_DEL, 0));
        assertTrue(KeyBoardUtil.INSTANCE.isSpecialKey(KeyEvent.KEYCODE_DEL));
        assertFalse(KeyBoardUtil.INSTANCE.isSpecialKey(KeyEvent.KEYCODE_A));
    }

    @Test
    public void unknownKeyCodeGivesTheEventsCharacters() {
        // This constructor makes an ACTION_MULTIPLE event carrying a string under an unknown key
        // code, and that string comes back as it is.
        assertEquals("你好", KeyBoardUtil.INSTANCE.keyCode2Str(new KeyEvent(0, "你好", 0, 0)));
    }
}
