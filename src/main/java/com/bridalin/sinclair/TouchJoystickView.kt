/*
 * Draws an on-screen stick and two buttons and turns multi-touch input into a joystick bit mask.
 * onSizeChanged derives every position and radius from the view size. onTouchEvent assigns each
 * pointer to the stick or to a button, and update rebuilds the mask from that state, passing it on
 * only when it changes. onDraw reads the same mask and stick position to light up the active
 * arrows and buttons.
 */
package com.bridalin.sinclair

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

/**
 * Touch joystick: a stick on the left half plus FUEGO and ARRIBA buttons. Its bit mask goes to
 * Emulator.setJoy(Emulator.SRC_TOUCH, mask). panelMode draws opaque and sizes the stick larger.
 */
class TouchJoystickView(ctx: Context, private val panelMode: Boolean = false) : View(ctx) {
    private var radius = 0f; private var centerX = 0f; private var centerY = 0f
    private var fireX = 0f; private var fireY = 0f; private var fireRadius = 0f
    private var upX = 0f; private var upY = 0f; private var upRadius = 0f
    private var stickX = 0f; private var stickY = 0f; private var mask = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Holds the pointer id on the stick, or -1; firePointers maps each button pointer id to the
     * bit it sets.
     */
    private var stickPointer = -1; private val firePointers = HashMap<Int,Int>()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Example for a 1000 x 500 px overlay: radius is 100, fireRadius 62 and upRadius about
        // 43.4. The ARRIBA button sits 117.8 px left of FUEGO and 21.7 px lower.
        radius = if (panelMode) min(w * 0.25f, h * 0.45f) else min(w, h) * 0.20f
        centerX = radius * 1.25f + dp(this, 8f)
        centerY = h - radius * 1.25f - dp(this, 4f)
        fireRadius = radius * 0.62f
        fireX = w - fireRadius * 1.5f - dp(this, 8f)
        fireY = h - fireRadius * 1.6f
        upRadius = fireRadius * 0.70f
        upX = fireX - fireRadius * 1.9f
        upY = fireY + fireRadius * 0.35f
    }

    override fun onDraw(c: Canvas) {
        val alpha = if (panelMode) 255 else 112
        paint.style = Paint.Style.FILL; paint.color = (alpha shl 24) or 0x202020
        c.drawCircle(centerX, centerY, radius, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = dpf(context, 2f); paint.color = (alpha shl 24) or 0xBBBBBB
        c.drawCircle(centerX, centerY, radius, paint)
        paint.style = Paint.Style.FILL; paint.color = (alpha shl 24) or 0xDDDDDD
        val offset = radius * 0.72f; val sz = radius * 0.13f
        // Arriba, Abajo, Izquierda, Derecha; resaltadas al activarse.
        for ((dx, dy, bit) in listOf(Triple(0f,-1f,Native.JOY_UP), Triple(0f,1f,Native.JOY_DOWN), Triple(-1f,0f,Native.JOY_LEFT), Triple(1f,0f,Native.JOY_RIGHT))) {
            paint.color = if (mask and (1 shl bit) != 0) 0xFF4FC3F7.toInt() else ((alpha shl 24) or 0xDDDDDD)
            val arrowX = centerX + dx * offset; val arrowY = centerY + dy * offset
            // Each triangle's tip lies sz beyond the arrow point in its direction, and its base
            // corners sit sz to each side and 0.6·sz back. For the up arrow that gives (x, y−sz),
            // (x+sz, y+0.6sz) and (x−sz, y+0.6sz).
            val tri = Path().apply { moveTo(arrowX + dx*sz, arrowY + dy*sz); lineTo(arrowX - dy*sz - dx*sz*0.6f, arrowY + dx*sz - dy*sz*0.6f); lineTo(arrowX + dy*sz - dx*sz*0.6f, arrowY - dx*sz - dy*sz*0.6f); close() }
            c.drawPath(tri, paint)
        }
        // The knob follows the raw finger position while the stick is held and returns to the
        // centre otherwise.
        val knobX = if (stickPointer >= 0) stickX else centerX; val knobY = if (stickPointer >= 0) stickY else centerY
        paint.color = (if (panelMode) 255 else 176) shl 24 or 0x606060; c.drawCircle(knobX, knobY, radius * 0.38f, paint)
        // Botón de fuego (bit 8 del joystick) en rojo; se ilumina al pulsarlo.
        val firePressed = mask and (1 shl Native.JOY_A) != 0
        paint.color = if (firePressed) 0xFFFF6060.toInt()
                      else (if (panelMode) 255 else 144) shl 24 or 0xC81E1E
        c.drawCircle(fireX, fireY, fireRadius, paint)
        // Botón ARRIBA (bit 0); se ilumina azul al pulsarlo.
        val upPressed = mask and (1 shl Native.JOY_B) != 0
        paint.color = if (upPressed) 0xFF80C0FF.toInt()
                      else (if (panelMode) 255 else 128) shl 24 or 0x1E5AA8
        c.drawCircle(upX, upY, upRadius, paint)
        paint.color = 0xFFFFFFFF.toInt(); paint.textAlign = Paint.Align.CENTER; paint.textSize = fireRadius * 0.36f
        c.drawText("FUEGO", fireX, fireY + paint.textSize * 0.35f, paint)
        paint.textSize = upRadius * 0.36f
        c.drawText("ARRIBA", upX, upY + paint.textSize * 0.35f, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = event.actionIndex
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val x = event.getX(index); val y = event.getY(index); val id = event.getPointerId(index)
                // Hit zones are 1.25 and 1.30 times the drawn radii. The buttons are
                // 1.9·fireRadius apart while their zones reach 1.25 + 0.91 = 2.16·fireRadius, so
                // the zones overlap, and FUEGO wins there because it is tested first.
                if (hypot(x - fireX, y - fireY) < fireRadius * 1.25f) { firePointers[id] = Native.JOY_A; haptic() }
                else if (hypot(x - upX, y - upY) < upRadius * 1.30f) { firePointers[id] = Native.JOY_B; haptic() }
                else if (x < width / 2f && stickPointer < 0) { stickPointer = id; stickX = x; stickY = y }
                else return stickPointer >= 0 || firePointers.isNotEmpty()
                update()
                return true
            }
            MotionEvent.ACTION_MOVE -> { for (i in 0 until event.pointerCount) if (event.getPointerId(i) == stickPointer) { stickX = event.getX(i); stickY = event.getY(i) }; update(); return true }
            // This explicit invalidate recentres the knob even when update returns early on an
            // unchanged mask, for example after the finger was inside the dead zone.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> { val id = event.getPointerId(index); if (id == stickPointer) { stickPointer = -1; invalidate() }; firePointers.remove(id); update(); return true }
            MotionEvent.ACTION_CANCEL -> { stickPointer = -1; firePointers.clear(); invalidate(); update(); return true }
        }
        update()
        return true
    }

    private fun haptic() { if (Settings.vibrate) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY) }

    private fun update() {
        var m = 0
        if (stickPointer >= 0) {
            val dx = (stickX - centerX).toDouble(); val dy = (stickY - centerY).toDouble()
            // The dead zone is a quarter of the radius: with radius 100 the finger must be more
            // than 25 px from the centre before any direction is set.
            if (hypot(dx, dy).toFloat() > radius * 0.25f) {
                // Screen y grows downward, so positive angles point down. Each direction spans
                // 135° and overlaps its neighbours by 45°. For example, 45° sets right and down.
                val a = Math.toDegrees(atan2(dy, dx))
                if (a > -67.5 && a < 67.5) m = m or (1 shl Native.JOY_RIGHT)
                if (a > 112.5 || a < -112.5) m = m or (1 shl Native.JOY_LEFT)
                if (a > 22.5 && a < 157.5) m = m or (1 shl Native.JOY_DOWN)
                if (a < -22.5 && a > -157.5) m = m or (1 shl Native.JOY_UP)
            }
        }
        // Two pointers on the same button set the same bit, so lifting one keeps it pressed.
        for (bit in firePointers.values) m = m or (1 shl bit)
        // The emulator only receives changes, but while the stick is held the view still redraws
        // on every call so the knob tracks the finger.
        if (m != mask) { mask = m; Emulator.setJoy(Emulator.SRC_TOUCH, m) } else if (stickPointer < 0) return
        invalidate()
    }
}
