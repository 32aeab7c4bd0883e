/*
 * Builds a horizontal bar with one focusable title per entry of menus, in the same order, and
 * shows a MenuPopup under a title when it is opened. open records the index in current and marks
 * only that title selected, and navigate steps from current to a neighbouring menu. Arrow keys on
 * a title move focus cyclically, while up, Back, Esc or Menu hand control to onExit.
 */
package com.bridalin.sinclair

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Menüleiste: Titel mit unterstrichenem ersten Buchstaben;
 * ↓/Enter/OK/A öffnen das Popup, ←/→ wechseln zwischen den Titeln,
 * ↑/Back/Menü/Esc rufen onExit auf.
 */
class MenuBar(
    ctx: Context,
    private val menus: List<Pair<String, () -> List<MItem>>>,
    private val onExit: () -> Unit,        // Leiste komplett schließen
) : LinearLayout(ctx) {

    /**
     * Indexed like menus; the modulo wrapping and titles.first() assume at least one menu.
     */
    private val titles = ArrayList<TextView>()
    private var popup: MenuPopup? = null
    /**
     * Stays -1 until the first open; focusCurrentTitle then falls back to title 0.
     */
    private var current = -1

    init {
        orientation = HORIZONTAL
        setBackgroundColor(W.FACE)
        setPadding(dp(this, 2f), 0, dp(this, 2f), 0)

        menus.forEachIndexed { i, (name, _) ->
            // erster Buchstabe unterstrichen
            val ss = SpannableString(name).apply { setSpan(UnderlineSpan(), 0, 1, 0) }
            val tv = winText(ctx, "").apply {
                text = ss
                gravity = Gravity.CENTER
                setPadding(dp(this, if (W.tv) 12f else 9f), dp(this, 4f),
                    dp(this, if (W.tv) 12f else 9f), dp(this, 4f))
                isFocusable = true; isClickable = true
                background = hiliteBg(ctx, Color.TRANSPARENT, W.BAR_HI, W.BAR_HI_BORDER)
                setOnClickListener { open(i) }
                setOnKeyListener { _, code, e -> onTitleKey(i, code, e!!) }
            }
            titles += tv
            addView(tv, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    private fun onTitleKey(i: Int, code: Int, ev: KeyEvent): Boolean {
        // Releases of Back and Esc are still reported as handled so they are not passed on; every
        // action fires on the down event.
        if (ev.action != KeyEvent.ACTION_DOWN) return code == KeyEvent.KEYCODE_BACK ||
            code == KeyEvent.KEYCODE_ESCAPE
        return when (code) {
            KeyEvent.KEYCODE_DPAD_LEFT ->
                { titles[(i - 1 + titles.size) % titles.size].requestFocus(); true }
            KeyEvent.KEYCODE_DPAD_RIGHT ->
                { titles[(i + 1) % titles.size].requestFocus(); true }
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_BUTTON_A -> { open(i); true }
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_ESCAPE,
            KeyEvent.KEYCODE_MENU -> { onExit(); true }
            else -> false
        }
    }

    /** Popup des Menüs i öffnen */
    fun open(i: Int) {
        current = i
        titles.forEachIndexed { k, tv -> tv.isSelected = (k == i) }
        // The supplier runs on every open, so items are rebuilt each time, and the title's height
        // as offset places the popup just below it.
        popup = MenuPopup.show(titles[i], menus[i].second(), 0, titles[i].height, bar = this)
    }

    /** ←/→ im Popup: zum nächsten/vorigen Menü blättern (zyklisch) */
    fun navigate(dir: Int) {
        // With three menus and current 2, dir +1 gives (2 + 1 + 3) % 3 = 0.
        val i = (current + dir + menus.size) % menus.size
        // onAllClosed beim Wechsel des Menüs vorübergehend aussetzen
        val cb = MenuPopup.onAllClosed
        MenuPopup.onAllClosed = null
        MenuPopup.dismissAll()
        // Restored before open so that closing the new popup later still triggers the callback.
        MenuPopup.onAllClosed = cb
        open(i)
    }

    fun focusFirst() { titles.first().requestFocus() }
    fun focusCurrentTitle() { titles.getOrNull(current.coerceAtLeast(0))?.requestFocus() }
    fun clearSelection() { titles.forEach { it.isSelected = false } }
    fun hasFocusInside(): Boolean = titles.any { it.isFocused }
}
