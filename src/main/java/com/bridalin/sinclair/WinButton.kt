/*
 * Builds a focusable, clickable text button whose highlight background gets its ring color from
 * isDefault, and whose clicks run the given callback.
 */
package com.bridalin.sinclair

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

/** Botón Win9x con resaltado de foco y anillo para el botón por defecto. */
class WinButton(ctx: Context, label: String, isDefault: Boolean = false, onClick: () -> Unit) : TextView(ctx) {
    init {
        text = label; textSize = W.scale * 14f; setTextColor(Color.BLACK); gravity = Gravity.CENTER
        isFocusable = true; isClickable = true
        minWidth = dp(ctx, 84f); minHeight = dp(ctx, if (W.tv) 36f else 32f)
        setPadding(dp(ctx, 14f), dp(ctx, 4f), dp(ctx, 14f), dp(ctx, 4f))
        // A default button gets the accent ring instead of the usual border, which marks it among
        // its sibling buttons.
        background = hiliteBg(ctx, W.BTN, W.BTN_HI, W.ACCENT,
            0f, if (isDefault) W.ACCENT else W.BORDER)
        setOnClickListener { onClick() }
    }
    /**
     * Disabling also greys the text and drops focusability, so key navigation skips the button;
     * enabling restores both.
     */
    override fun setEnabled(enabled: Boolean) { super.setEnabled(enabled); setTextColor(if (enabled) Color.BLACK else W.DISABLED); isFocusable = enabled }
}
