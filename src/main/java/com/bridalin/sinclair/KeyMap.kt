/*
 * Translates Android key codes and typed characters into key ids, where an id is a character's
 * index in LAYOUT and the zero slots at 0, 30 and 35 stand for Shift, Enter and Space. physical
 * handles hardware key events and charToKeys handles text; both return the ids to press together,
 * with Shift first when one is needed. The zx80 flag changes which key '*' and '"' are shifted
 * from.
 */
package com.bridalin.sinclair

import android.view.KeyEvent

object KeyMap {
    /**
     * Each index is a key id; for example 'Q' sits at 10, '0' at 20 and '.' at 36.
     */
    private const val LAYOUT = "\u0000ZXCVASDFGQWERT1234509876POIUY\u0000LKJH\u0000.MNB"

    // Key id of a character: its position in LAYOUT, or -1 when it has no key.
    fun idOf(c: Char): Int {
        return when (val ch = c.uppercaseChar()) {
            ' ' -> SPACE
            '\n' -> ENTER
            else -> LAYOUT.indexOf(ch).takeIf { it >= 0 && ch != '\u0000' } ?: -1
        }
    }

    /**
     * Volatile so that a change made on one thread is seen by shifted when it runs on another.
     */
    @Volatile
    var zx80 = false

    const val SPACE = 35
    const val ENTER = 30
    const val DOT = 36
    const val SHIFT = 0

    /**
     * Returns null for unmapped key codes, while every Shift, Ctrl and Alt key maps to Shift
     * alone.
     */
    fun physical(keyCode: Int): IntArray? =
        when {
            // Digits (number) and letters
            keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> {
                val ch = ('A' + keyCode - KeyEvent.KEYCODE_A)
                intArrayOf(idOf(ch))
            }
            keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                val ch = ('0' + keyCode - KeyEvent.KEYCODE_0)
                intArrayOf(idOf(ch))
            }
            keyCode in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> {
                val ch = ('0' + keyCode - KeyEvent.KEYCODE_NUMPAD_0)
                intArrayOf(idOf(ch))
            }
            keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ->
                intArrayOf(ENTER)
            keyCode == KeyEvent.KEYCODE_SPACE -> intArrayOf(SPACE)
            keyCode == KeyEvent.KEYCODE_PERIOD || keyCode == KeyEvent.KEYCODE_NUMPAD_DOT ->
                intArrayOf(DOT)
            keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL ->
                intArrayOf(SHIFT, idOf('0'))
            keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT ||
                keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT ||
                keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT ->
                intArrayOf(SHIFT)
            else -> null
        }

    // Key that, pressed with Shift, produces the given punctuation character.
    private fun shifted(c: Char): Char? =
        when (c) {
            ':' -> 'Z'; ';' -> 'X'; '?' -> 'C'; '/' -> 'V'; '*' -> if (zx80) 'P' else 'B'
            '<' -> 'N'; '>' -> 'M'; '-' -> 'J'; '+' -> 'K'; '=' -> 'L'; '"' -> if (zx80) 'Y' else 'P'
            '$' -> 'U'; '^' -> 'H'; '(' -> 'I'; ')' -> 'O'
            ',' -> '.'
            else -> null
        }

    fun isPunctuation(c: Char): Boolean = shifted(c) != null || c == '.' || c == '\u00A3'
    
    fun charToKeys(c: Char): IntArray = when {
        c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' -> intArrayOf(idOf(c))
        c == ' ' -> intArrayOf(SPACE)
        c == '\n' -> intArrayOf(ENTER)
        c == '.' -> intArrayOf(DOT)
        c == '\u00A3' -> intArrayOf(SHIFT, SPACE) // Shift + Space
        // For example, '*' gives Shift+P (25) when zx80 is set and Shift+B (39) otherwise, and ','
        // maps to '.' and so to DOT.
        shifted(c) != null -> {
            val s = shifted(c)!!
            intArrayOf(SHIFT, if (s == '.') DOT else idOf(s))
        }
        else -> intArrayOf()
    }
}
