/*
 * Draws a checkbox as a row that holds a custom-drawn square and a label. The whole row, not the
 * square, takes focus and clicks. A click flips checked, repaints the square and reports the new
 * value through onChange. Focus changes only trigger a repaint, so the square's border follows the
 * row's focus.
 */
package com.bridalin.sinclair

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/** Casilla Win32 de verificación (cuadrado con marca, etiqueta). */
class WinCheck(ctx: Context, label: String, initial: Boolean, private val onChange: (Boolean) -> Unit) : LinearLayout(ctx) {
    var checked = initial
        private set
    private val box = object : View(ctx) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(c: Canvas) {
            // The square's height is taken to equal its width, since it is added at 16dp by 16dp
            // below. The one-dp stroke is inset by half its width so that it stays inside the
            // bounds.
            val s = width.toFloat(); val w = dpf(1f)
            p.style = Paint.Style.FILL; p.color = Color.WHITE
            c.drawRect(0f, 0f, s, s, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = w
            // El borde sigue el foco de la casilla completa, no el del cuadrado
            p.color = if (this@WinCheck.isFocused) W.ACCENT else 0xFF333333.toInt()
            c.drawRect(w / 2, w / 2, s - w / 2, s - w / 2, p)
            // The tick is two strokes scaled to the square. On a 16-pixel box it runs from (3.2,
            // 8.32) to (6.72, 11.84) to (12.8, 4.48).
            if (checked) {
                p.color = Color.BLACK; p.strokeWidth = w * 2f
                c.drawLine(s * 0.2f, s * 0.52f, s * 0.42f, s * 0.74f, p)
                c.drawLine(s * 0.42f, s * 0.74f, s * 0.8f, s * 0.28f, p)
            }
        }
        fun dpf(v: Float) = com.bridalin.sinclair.dpf(context, v)
    }
    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; isFocusable = true; isClickable = true
        setPadding(dp(this, 4f), dp(this, 5f), dp(this, 8f), dp(this, 5f))
        background = hiliteBg(ctx, 0, W.BAR_HI, W.BAR_HI_BORDER)
        addView(box, lp(dp(this, 16f), dp(this, 16f)).also { it.rightMargin = dp(this, 8f) })
        addView(winText(ctx, label))
        setOnClickListener { checked = !checked; box.invalidate(); onChange(checked) }
        setOnFocusChangeListener { _, _ -> box.invalidate() }
    }
    /**
     * Unlike a click, this does not call onChange.
     */
    fun set(v: Boolean) { checked = v; box.invalidate() }
}
