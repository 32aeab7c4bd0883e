/*
 * Draws a fixed set of small vector icons on a 24x24 unit grid, picking the shapes with a when
 * over icon. onDraw scales and centres that grid in the view, then drawIcon draws each shape with
 * one shared Paint and one shared Path. The fill, stroke and poly helpers reconfigure that shared
 * state before each draw call, and every branch starts by calling fill or stroke. When the view is
 * disabled, fill and stroke replace the requested colour with one fixed colour. The active flag
 * changes the look of PLAY, BOLT, AUTOLOAD and SPEAKER.
 */
package com.bridalin.sinclair

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * A tint of 0 means no tint, so drawIcon falls back to its own base colour for the icons that use
 * it.
 */
class IconView(ctx: Context, icon: Ic, tint: Int = 0) : View(ctx) {
    /**
     * This is the only Paint, so its style, colour, width and text settings carry over from one
     * shape to the next unless a helper resets them.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    var icon: Ic = icon
    var tint: Int = tint
    /**
     * Only this property redraws on assignment; a change to icon or tint appears at the next
     * invalidate.
     */
    var active: Boolean = false; set(v) { field = v; invalidate() }

    /**
     * Fill colour follows isEnabled, so a disabled view draws every filled shape in the same fixed
     * colour whatever is passed in.
     */
    private fun fill(color: Int) { paint.style = Paint.Style.FILL; paint.color = if (isEnabled) color else 0xFFB0B0B0.toInt() }
    /**
     * Widths are in grid units, because the canvas is already scaled when this runs; round caps
     * and joins keep line ends soft at small sizes.
     */
    private fun stroke(color: Int, w: Float = 1.6f) {
        paint.style = Paint.Style.STROKE; paint.strokeWidth = w
        paint.color = if (isEnabled) color else 0xFFB0B0B0.toInt()
        paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
    }
    /**
     * pts is read as x,y pairs and must hold at least one pair with an even count, otherwise pts[i
     * + 1] runs past the end; the path is always closed back to the first point.
     */
    private fun poly(vararg pts: Float) {
        path.reset(); path.moveTo(pts[0], pts[1])
        var i = 2; while (i < pts.size) { path.lineTo(pts[i], pts[i + 1]); i += 2 }
        path.close()
    }

    // Los iconos se dibujan en una rejilla de 24x24, escalada y centrada en la vista.
    override fun onDraw(c: Canvas) {
        // Example: a 96x48 view gives s = 2, a 48x48 drawing area and a translation of (24, 0), so
        // the icon stays square and centred.
        val s = minOf(width, height) / 24f
        c.save()
        c.translate((width - 24 * s) / 2f, (height - 24 * s) / 2f)
        c.scale(s, s)
        drawIcon(c)
        c.restore()
    }

    private fun drawIcon(c: Canvas) {
        val base = if (tint == 0) 0xFF303030.toInt() else tint
        when (icon) {
            Ic.OPEN -> {
                // The outline reuses the first polygon after the front flap is filled, so the
                // stroke lies on top of both fills.
                fill(0xFFE8B84A.toInt()); poly(2f, 6f, 9f, 6f, 11f, 8f, 20f, 8f, 20f, 19f, 2f, 19f); c.drawPath(path, paint)
                fill(0xFFF7D774.toInt()); poly(5f, 11f, 23f, 11f, 20f, 19f, 2f, 19f); c.drawPath(path, paint)
                stroke(0xFF9A7420.toInt(), 1f); poly(2f, 6f, 9f, 6f, 11f, 8f, 20f, 8f, 20f, 19f, 2f, 19f); c.drawPath(path, paint)
            }
            Ic.SAVE, Ic.QSAVE, Ic.QLOAD, Ic.STATES -> {
                fill(0xFF2E6DB4.toInt()); c.drawRoundRect(RectF(3f, 3f, 21f, 21f), 1.5f, 1.5f, paint)
                fill(0xFFFFFFFF.toInt()); c.drawRect(6f, 3.5f, 18f, 10f, paint)
                fill(0xFFC8D6E8.toInt()); c.drawRect(7f, 14f, 17f, 21f, paint)
                fill(0xFF2E6DB4.toInt()); c.drawRect(14f, 4.5f, 16.5f, 9f, paint)
                // Both arrows use the same seven-point outline: QSAVE has its tip at y=12 pointing
                // up into the disk, and QLOAD has its tip at y=22 pointing down.
                if (icon == Ic.QSAVE || icon == Ic.QLOAD) {
                    fill(0xFF1E9E3A.toInt())
                    if (icon == Ic.QSAVE) poly(12f, 12f, 17f, 17f, 14f, 17f, 14f, 21f, 10f, 21f, 10f, 17f, 7f, 17f)
                    else poly(12f, 22f, 17f, 17f, 14f, 17f, 14f, 13f, 10f, 13f, 10f, 17f, 7f, 17f)
                    c.drawPath(path, paint)
                }
                if (icon == Ic.STATES) { fill(0xFFD80000.toInt()); c.drawCircle(18f, 18f, 4f, paint); fill(0xFFFFFFFF.toInt()); c.drawCircle(18f, 18f, 1.6f, paint) }
            }
            Ic.RESET -> {
                // The arc starts at -60 degrees and sweeps 290, which leaves a 70 degree gap near
                // the top right where the triangle arrowhead is drawn.
                stroke(0xFF1E9E3A.toInt(), 2.4f); c.drawArc(RectF(4f, 4f, 20f, 20f), -60f, 290f, false, paint)
                fill(0xFF1E9E3A.toInt()); poly(14f, 1.5f, 21f, 5.5f, 14f, 9.5f); c.drawPath(path, paint)
            }
            Ic.PAUSE -> { fill(base); c.drawRect(6f, 5f, 10f, 19f, paint); c.drawRect(14f, 5f, 18f, 19f, paint) }
            // When active, the triangle uses a fixed colour instead of base.
            Ic.PLAY -> { fill(if (active) 0xFF1E9E3A.toInt() else base); poly(7f, 5f, 19f, 12f, 7f, 19f); c.drawPath(path, paint) }
            Ic.STOP -> { fill(base); c.drawRect(6.5f, 6.5f, 17.5f, 17.5f, paint) }
            Ic.REC -> { fill(0xFFB00000.toInt()); c.drawCircle(12f, 12f, 5.5f, paint) }
            Ic.REW -> { fill(base); poly(12f, 6f, 12f, 18f, 4f, 12f); c.drawPath(path, paint); poly(20f, 6f, 20f, 18f, 12f, 12f); c.drawPath(path, paint) }
            Ic.FFWD -> { fill(base); poly(4f, 6f, 12f, 12f, 4f, 18f); c.drawPath(path, paint); poly(12f, 6f, 20f, 12f, 12f, 18f); c.drawPath(path, paint) }
            Ic.EJECT -> { fill(base); poly(12f, 5f, 19f, 13f, 5f, 13f); c.drawPath(path, paint); c.drawRect(5f, 15.5f, 19f, 18.5f, paint) }
            Ic.MODEL -> {
                fill(0xFF202020.toInt()); poly(1f, 9f, 23f, 9f, 23f, 18f, 1f, 18f); c.drawPath(path, paint)
                // This draws 3 rows by 7 keys on a 2.6-unit step, so the last column runs from
                // x=18.6 to 20.2, inside the body that ends at 23.
                fill(0xFF5A5A5A.toInt()); for (r in 0..2) for (cl in 0..6) c.drawRect(3f + cl * 2.6f, 10.5f + r * 2.3f, 4.6f + cl * 2.6f, 11.8f + r * 2.3f, paint)
                // Four slanted stripes shift 1.3 units each and take their colours from W.rainbow
                // entries 0 to 3, so that list needs at least four entries.
                for (i in 0..3) { fill(W.rainbow[i]); poly(17f + i * 1.3f, 18f, 18.3f + i * 1.3f, 18f, 21.3f + i * 1.3f - 1f, 12f, 20f + i * 1.3f - 1f, 12f); c.drawPath(path, paint) }
            }
            Ic.TAPE -> {
                fill(0xFF3A3A3A.toInt()); c.drawRoundRect(RectF(2f, 5f, 22f, 19f), 1.5f, 1.5f, paint)
                fill(0xFFF0E6C8.toInt()); c.drawRect(4f, 7f, 20f, 13f, paint)
                fill(0xFF3A3A3A.toInt()); c.drawCircle(8f, 10f, 1.8f, paint); c.drawCircle(16f, 10f, 1.8f, paint)
                fill(0xFF777777.toInt()); poly(6f, 19f, 7.5f, 15f, 16.5f, 15f, 18f, 19f); c.drawPath(path, paint)
            }
            Ic.KEYBOARD -> {
                fill(0xFF2A2A2A.toInt()); c.drawRoundRect(RectF(1f, 6f, 23f, 18f), 1.5f, 1.5f, paint)
                fill(0xFFDDDDDD.toInt())
                for (r in 0..1) for (cl in 0..7) c.drawRect(2.8f + cl * 2.5f, 7.8f + r * 3f, 4.4f + cl * 2.5f, 9.6f + r * 3f, paint)
                c.drawRect(6f, 14f, 18f, 16f, paint)
            }
            Ic.JOYSTICK -> {
                fill(0xFF303030.toInt()); c.drawRoundRect(RectF(4f, 16f, 20f, 21f), 1.5f, 1.5f, paint)
                stroke(0xFF303030.toInt(), 2.2f); c.drawLine(12f, 16f, 12f, 7f, paint)
                fill(0xFFD80000.toInt()); c.drawCircle(12f, 6f, 3.5f, paint)
                // The second circle reuses the fill colour set for the knob.
                c.drawCircle(17f, 15f, 1.6f, paint)
            }
            Ic.FULLSCREEN -> { stroke(base, 2f); c.drawLine(3f,9f,3f,3f,paint); c.drawLine(3f,3f,9f,3f,paint); c.drawLine(15f,3f,21f,3f,paint); c.drawLine(21f,3f,21f,9f,paint); c.drawLine(21f,15f,21f,21f,paint); c.drawLine(21f,21f,15f,21f,paint); c.drawLine(9f,21f,3f,21f,paint); c.drawLine(3f,21f,3f,15f,paint) }
            Ic.OPTIONS -> {
                fill(0xFF5B6770.toInt())
                // Each of the eight teeth is drawn at 45 degree steps around the centre, inside
                // its own save/restore, so the rotations do not add up.
                for (i in 0..7) { c.save(); c.rotate(i * 45f, 12f, 12f); c.drawRect(10.5f, 2f, 13.5f, 6f, paint); c.restore() }
                c.drawCircle(12f, 12f, 7f, paint); fill(0xFFF0F0F0.toInt()); c.drawCircle(12f, 12f, 3f, paint)
            }
            Ic.HELP -> {
                // The text colour is set on paint directly, and the size of 15 is in grid units; a
                // baseline 5.3 below the centre puts the glyph roughly in the middle of the
                // circle.
                fill(0xFF2E6DB4.toInt()); c.drawCircle(12f, 12f, 10f, paint); paint.color = 0xFFFFFFFF.toInt()
                paint.textSize = 15f; paint.textAlign = Paint.Align.CENTER; paint.isFakeBoldText = true
                c.drawText("?", 12f, 12f + 5.3f, paint)
            }
            Ic.BOLT -> { fill(if (active) 0xFFE8A200.toInt() else 0xFF909090.toInt()); poly(13f, 2f, 5f, 13f, 11f, 13f, 9f, 22f, 19f, 9f, 13f, 9f, 15f, 2f); c.drawPath(path, paint) }
            Ic.AUTOLOAD -> {
                // The text settings are made here while the rounded box is drawn; the box uses the
                // active colour, and the text is then drawn in white on top.
                fill(if (active) 0xFF2E6DB4.toInt() else 0xFF909090.toInt()); paint.textSize = 8.5f; paint.textAlign = Paint.Align.CENTER; paint.isFakeBoldText = true
                c.drawRoundRect(RectF(2f, 5f, 22f, 19f), 2f, 2f, paint); paint.color = 0xFFFFFFFF.toInt()
                c.drawText("LOAD", 12f, 12f + 3f, paint)
            }
            Ic.SPEAKER -> {
                fill(if (active) base else 0xFF909090.toInt()); poly(3f, 9f, 7f, 9f, 12f, 4f, 12f, 20f, 7f, 15f, 3f, 15f); c.drawPath(path, paint)
                // The two wave arcs are drawn only when active, so an inactive speaker shows just
                // the body.
                if (active) { stroke(base); c.drawArc(RectF(10f, 7f, 18f, 17f), -50f, 100f, false, paint); c.drawArc(RectF(10f, 3f, 22f, 21f), -50f, 100f, false, paint) }
            }
            // Four rows on a 4-unit step fill y = 5 to 19, each row with a short bullet and a long
            // bar.
            Ic.LIST -> { fill(base); for (i in 0..3) { c.drawRect(3f, 5f + i * 4f, 5f, 7f + i * 4f, paint); c.drawRect(7f, 5f + i * 4f, 21f, 7f + i * 4f, paint) } }
            Ic.DISK -> { fill(0xFF303030.toInt()); c.drawRoundRect(RectF(4f, 2f, 20f, 22f), 1.5f, 1.5f, paint); fill(0xFFD0D0D0.toInt()); c.drawRect(7f, 3f, 17f, 9f, paint); fill(0xFFE8E0C0.toInt()); c.drawRect(6.5f, 12f, 17.5f, 20f, paint) }
        }
    }
}
