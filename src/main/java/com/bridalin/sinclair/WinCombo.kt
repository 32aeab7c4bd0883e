/*
 * Shows the selected item's text in a one-line field with an arrow. A click opens MenuPopup just
 * below the field, at its full width, and lists every item. Each menu entry is checked when its
 * index matches the selection at the time it is queried. Choosing an entry selects its index,
 * which updates the label and calls onSelect.
 */
package com.bridalin.sinclair

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** Combo Win32 flat (campo + flecha); al abrir despliega el popup del menú. */
class WinCombo(ctx: Context, private val items: List<String>, selected: Int,
               private val onSelect: (Int) -> Unit) : LinearLayout(ctx) {
    var selected = selected
    /**
     * An out-of-range initial index shows an empty label rather than failing.
     */
    private val label: TextView = winText(ctx, items.getOrElse(selected) { "" }).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; isFocusable = true; isClickable = true
        minimumHeight = dp(this, if (W.tv) 34f else 30f)
        setPadding(dp(this, 8f), dp(this, 3f), dp(this, 4f), dp(this, 3f))
        background = hiliteBg(ctx, W.WHITE, W.WHITE, W.ACCENT, 0f, W.FRAME)
        addView(label, lp(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addView(winText(ctx, "▾", 16f, 0xFF404040.toInt()), lp(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT).also { it.leftMargin = dp(this, 6f); it.rightMargin = dp(this, 4f) })
        setOnClickListener { open() }
    }
    fun open() {
        val mi = items.mapIndexed { i, s -> MItem(s, checked = { i == selected }, action = { select(i) }) }
        MenuPopup.show(this, mi, 0, height, width)
    }
    /**
     * There is no range check, so i must be a valid index into items.
     */
    fun select(i: Int) { selected = i; label.text = items[i]; onSelect(i) }
}
