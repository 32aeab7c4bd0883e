/*
 * Draws the app logo directly on a Canvas, scaled to the view's current width and height. A
 * rounded dark tile is drawn first, then four slanted stripes are painted over it, each in the
 * matching colour of W.rainbow.
 */
package com.bridalin.sinclair

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Logo propio: teja oscura redondeada con cuatro franjas inclinadas de colores. */
class AppGlyph(ctx: Context) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        p.color = 0xFF111111.toInt()
        c.drawRoundRect(0f, 0f, w, h, w * 0.15f, w * 0.15f, p)
        // Each stripe is laid out in units of w/7. On a 56 px wide view, seg is 8 and the first
        // stripe starts at x0 = 15.68.
        val seg = w / 7f
        for (i in 0 until 4) {
            p.color = W.rainbow[i]
            val x0 = w * 0.28f + i * seg
            c.drawPath(Path().apply {
                // The top edge runs from x0+1.6·seg to x0+2.6·seg and the bottom edge from x0 to
                // x0+seg. Because the bottom sits further left, each stripe leans to the right.
                moveTo(x0 + seg * 1.6f, h * 0.18f); lineTo(x0 + seg * 2.6f, h * 0.18f)
                lineTo(x0 + seg, h * 0.82f); lineTo(x0, h * 0.82f); close()
            }, p)
        }
    }
}
