/*
 * Turns an Android KeyEvent into the text a US-layout keyboard would produce for it, for use where
 * a single key press must become a string. Digits, letters and punctuation each map to one
 * character, picked by the shift state. Enter, Space and Delete map to the words "enter", "space"
 * and "backspace" instead. isSpecialKey accepts exactly those three key codes, so a caller can
 * tell these words apart from ordinary typed text.
 */
package com.ralledor.vicp.util

import android.view.KeyEvent

/**
 * 键盘码值转字符串工具
 */
object KeyBoardUtil {
    /**
     * 将键盘码值实际的字符串表示
     * 如果是特殊键如backspace，enter，space则显示的是特定字符串
     */
    fun keyCode2Str(event: KeyEvent): String {
        // Key code 0 is KEYCODE_UNKNOWN, which Android uses for ACTION_MULTIPLE events that carry
        // a whole string of characters. That string is returned as-is, or "" when the event has
        // none, and the shift check below is never reached.
        if (event.keyCode == 0) {
            return event.characters ?: ""
        }
        // Either shift key counts, whatever lock or other modifier is on with it.
        val isShift = event.isShiftPressed
        // Every branch returns right away. Each printable key has exactly two outcomes, shifted
        // and unshifted, and no other modifier changes the result.
        when (event.keyCode) {
            // The shifted digits follow the symbols printed on a US number row. For example,
            // KEYCODE_2 gives "2" without shift and "@" with shift.
            KeyEvent.KEYCODE_0 -> {
                return if (isShift) ")" else "0"
            }
            KeyEvent.KEYCODE_1 -> {
                return if (isShift) "!" else "1"
            }
            KeyEvent.KEYCODE_2 -> {
                return if (isShift) "@" else "2"
            }
            KeyEvent.KEYCODE_3 -> {
                return if (isShift) "#" else "3"
            }
            KeyEvent.KEYCODE_4 -> {
                return if (isShift) "$" else "4"
            }
            KeyEvent.KEYCODE_5 -> {
                return if (isShift) "%" else "5"
            }
            KeyEvent.KEYCODE_6 -> {
                return if (isShift) "^" else "6"
            }
            KeyEvent.KEYCODE_7 -> {
                return if (isShift) "&" else "7"
            }
            KeyEvent.KEYCODE_8 -> {
                return if (isShift) "*" else "8"
            }
            KeyEvent.KEYCODE_9 -> {
                return if (isShift) "(" else "9"
            }
            // Letter case depends only on shift. Caps lock is not consulted, so with only caps
            // lock on, KEYCODE_A still gives "a", and shift alone gives "A".
            KeyEvent.KEYCODE_A -> {
                return if (isShift) "A" else "a"
            }
            KeyEvent.KEYCODE_B -> {
                return if (isShift) "B" else "b"
            }
            KeyEvent.KEYCODE_C -> {
                return if (isShift) "C" else "c"
            }
            KeyEvent.KEYCODE_D -> {
                return if (isShift) "D" else "d"
            }
            KeyEvent.KEYCODE_E -> {
                return if (isShift) "E" else "e"
            }
            KeyEvent.KEYCODE_F -> {
                return if (isShift) "F" else "f"
            }
            KeyEvent.KEYCODE_G -> {
                return if (isShift) "G" else "g"
            }
            KeyEvent.KEYCODE_H -> {
                return if (isShift) "H" else "h"
            }
            KeyEvent.KEYCODE_I -> {
                return if (isShift) "I" else "i"
            }
            KeyEvent.KEYCODE_J -> {
                return if (isShift) "J" else "j"
            }
            KeyEvent.KEYCODE_K -> {
                return if (isShift) "K" else "k"
            }
            KeyEvent.KEYCODE_L -> {
                return if (isShift) "L" else "l"
            }
            KeyEvent.KEYCODE_M -> {
                return if (isShift) "M" else "m"
            }
            KeyEvent.KEYCODE_N -> {
                return if (isShift) "N" else "n"
            }
            KeyEvent.KEYCODE_O -> {
                return if (isShift) "O" else "o"
            }
            KeyEvent.KEYCODE_P -> {
                return if (isShift) "P" else "p"
            }
            KeyEvent.KEYCODE_Q -> {
                return if (isShift) "Q" else "q"
            }
            KeyEvent.KEYCODE_R -> {
                return if (isShift) "R" else "r"
            }
            KeyEvent.KEYCODE_S -> {
                return if (isShift) "S" else "s"
            }
            KeyEvent.KEYCODE_T -> {
                return if (isShift) "T" else "t"
            }
            KeyEvent.KEYCODE_U -> {
                return if (isShift) "U" else "u"
            }
            KeyEvent.KEYCODE_V -> {
                return if (isShift) "V" else "v"
            }
            KeyEvent.KEYCODE_W -> {
                return if (isShift) "W" else "w"
            }
            KeyEvent.KEYCODE_X -> {
                return if (isShift) "X" else "x"
            }
            KeyEvent.KEYCODE_Y -> {
                return if (isShift) "Y" else "y"
            }
            KeyEvent.KEYCODE_Z -> {
                return if (isShift) "Z" else "z"
            }
            // Punctuation keys use their US-layout shifted pairs. For example, KEYCODE_SEMICOLON
            // gives ";" or ":", and KEYCODE_SLASH gives "/" or "?".
            KeyEvent.KEYCODE_COMMA -> {
                return if (isShift) "<" else ","
            }
            KeyEvent.KEYCODE_PERIOD -> {
                return if (isShift) ">" else "."
            }
            KeyEvent.KEYCODE_BACKSLASH -> {
                return if (isShift) "|" else "\\"
            }
            KeyEvent.KEYCODE_SEMICOLON -> {
                return if (isShift) ":" else ";"
            }
            KeyEvent.KEYCODE_APOSTROPHE -> return if (isShift) "\"" else "'"
            KeyEvent.KEYCODE_SLASH -> {
                return if (isShift) "?" else "/"
            }
            KeyEvent.KEYCODE_GRAVE -> {
                return if (isShift) "~" else "`"
            }
            KeyEvent.KEYCODE_EQUALS -> {
                return if (isShift) "+" else "="
            }
            KeyEvent.KEYCODE_MINUS -> {
                return if (isShift) "_" else "-"
            }
            // These three keys return descriptive words rather than the characters they would
            // insert. Shift is ignored for them, and they are the same codes that isSpecialKey
            // matches.
            KeyEvent.KEYCODE_ENTER -> return "enter"
            KeyEvent.KEYCODE_SPACE -> {
                return "space"
            }
            KeyEvent.KEYCODE_DEL -> return "backspace"
        }
        // Any key without a branch, such as arrows, Tab, the numpad keys, the bracket keys or a
        // modifier pressed alone, yields the empty string.
        return ""
    }

    /**
     * 判明该字符是否是特殊字符
     */
    fun isSpecialKey(keyCode: Int): Boolean {
        // Membership is checked against exactly Delete, Enter and Space, the only codes for which
        // keyCode2Str returns a word instead of a character.
        return keyCode in listOf(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SPACE)
    }
}
