/*
 * Draws a titled group box: a framed vertical panel, pushed down 8dp, holds body, and the caption
 * sits over the frame's top edge.
 */
package com.bridalin.sinclair

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

/** Grupo Win32 de opciones: marco de 1px con leyenda (fondo claro). */
class WinGroup(ctx: Context, caption: String) : FrameLayout(ctx) {
    val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    init {
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = rect(0, W.LINE, dp(ctx, 1f), dpf(ctx, 2f))
            setPadding(dp(ctx, 10f), dp(ctx, 14f), dp(ctx, 10f), dp(ctx, 8f))
            addView(body)
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(ctx, 8f) })
        // The caption is added second so it draws above the frame. Its face-colored background and
        // padding spaces hide the line behind the text.
        addView(winText(ctx, " $caption ", 13f, W.ACCENT).apply { setBackgroundColor(W.FACE) },
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .also { it.leftMargin = dp(ctx, 8f) })
    }
}
