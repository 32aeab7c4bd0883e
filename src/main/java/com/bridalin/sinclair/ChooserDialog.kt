/*
 * Shows one clickable row per string in a WinDialog and reports the position of the chosen row
 * back to the caller. Rows are built once, in list order. The first row is kept so that WinDialog
 * can give it focus when the dialog opens.
 */
package com.bridalin.sinclair

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup

/** Selector genérico de una lista. onPick recibe el índice elegido. */
class ChooserDialog(
    act: MainActivity, title: String, items: List<String>, onPick: (Int) -> Unit
) : WinDialog(act, title, 460f) {
    /**
     * This stays null when items is empty. In that case initialFocus returns null and only
     * Cancelar is left.
     */
    private var first: View? = null

    init {
        val ctx: Context = act
        items.forEachIndexed { idx, text ->
            val row = winText(ctx, text, 14f).apply {
                setPadding(dp(ctx, 8f), dp(ctx, 8f), dp(ctx, 8f), dp(ctx, 8f))
                isFocusable = true; isClickable = true
                background = hiliteBg(ctx, Color.WHITE, W.MENU_HI, W.ACCENT)
                // The dialog is dismissed first, and then onPick gets the row's index in items.
                setOnClickListener { dismiss(); onPick(idx) }
            }
            if (first == null) first = row
            body.addView(row, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(ctx, 1f) })
        }
        addButton("Cancelar") {}
    }

    override fun initialFocus(): View? = first
}
