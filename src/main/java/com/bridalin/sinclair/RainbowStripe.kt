/*
 * Custom View that paints each colour of W.rainbow in order across its full bounds, either as
 * stacked horizontal bands or as slanted parallelogram bars.
 */
package com.bridalin.sinclair

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Rainbow stripe, drawn as horizontal bands or as slanted bars. */
class RainbowStripe(ctx: Context, private val diagonal: Boolean = true) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val n = W.rainbow.size
        if (!diagonal) {
            for (i in 0 until n) {
                p.color = W.rainbow[i]
                c.drawRect(0f, i * h / n, w, (i + 1) * h / n, p)
            }
        } else {
            // The width is split into n + 1.2 segments, and each bar's top edge is shifted right
            // by 0.6·h so the bar leans. For example, w = 310 and n = 5 give seg = 50, so bar 0
            // spans 0–50 along the bottom.
            val seg = w / (n + 1.2f)
            for (i in 0 until n) {
                p.color = W.rainbow[i]
                val off = i * seg
                val path = Path()
                path.moveTo(off + h * 0.6f, 0f)
                path.lineTo(off + h * 0.6f + seg, 0f)
                path.lineTo(off + seg, h)
                path.lineTo(off, h)
                path.close()
                c.drawPath(path, p)
            }
        }
    }
}
