/*
 * Builds Android views and drawables in code, with no XML, and converts dp values to pixels for
 * each size or padding it sets. hiliteBg combines rect shapes into a state list, so a view's
 * background changes when it is pressed, focused or selected. winText and labeled build text rows
 * whose text size follows W.scale. onBack binds BACK and ESCAPE to an action on a view.
 */
package com.bridalin.sinclair

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT

/**
 * applyDimension returns pixels as a float and toInt truncates, so 3dp at density 1.5 gives 4px,
 * not 5.
 */
fun Context.dp(v: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()
fun android.view.View.dp(v: Float): Int = context.dp(v)
/**
 * The JvmName values are needed because each extension compiles to the same JVM signature as the
 * plain function beside it.
 */
@JvmName("dpOfContext") fun dp(ctx: Context, v: Float): Int = ctx.dp(v)
@JvmName("dpOfView") fun dp(view: View, v: Float): Int = view.dp(v)
@JvmName("dpfOfContext") fun dpf(ctx: Context, v: Float): Float = ctx.dpf(v)
fun Context.dpf(v: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)

fun rect(fill: Int, stroke: Int = 0, strokePx: Int = 0, radius: Float = 0f): GradientDrawable =
    GradientDrawable().apply {
        setColor(fill)
        // The stroke colour has no effect unless strokePx is positive.
        if (strokePx > 0) setStroke(strokePx, stroke)
        cornerRadius = radius
    }

fun hiliteBg(
    ctx: Context,
    normal: Int,
    hi: Int,
    hiBorder: Int,
    radius: Float = 0f,
    normalBorder: Int = 0
): Drawable = StateListDrawable().apply {
    // En TV el borde de resaltado es mas grueso para que se vea con el mando.
    val bw = ctx.dp(if (W.tv) 2f else 1f)
    // StateListDrawable uses the first state that matches, so pressed wins over focused and
    // selected, and the empty state must stay last as the fallback.
    addState(intArrayOf(android.R.attr.state_pressed), rect(hi, hiBorder, bw, radius))
    addState(
        intArrayOf(android.R.attr.state_focused),
        rect(hi, if (W.tv) 0xFF007897.toInt() else hiBorder, bw, radius)
    )
    addState(intArrayOf(android.R.attr.state_selected), rect(hi, hiBorder, bw, radius))
    addState(
        intArrayOf(),
        // Estado normal (sin foco): borde de 1dp con normalBorder si se da; si no, sin borde.
        if (normalBorder != 0) rect(normal, normalBorder, ctx.dp(1f), radius)
        else rect(normal, 0, 0, radius)
    )
}

fun winText(ctx: Context, text: String, sizeSp: Float = 14f, color: Int = Color.BLACK, bold: Boolean = false) =
    TextView(ctx).apply {
        this.text = text
        // The size in sp is multiplied by W.scale, so the default 14 with a scale of 1.5 gives
        // 21sp.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp * W.scale)
        setTextColor(color)
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        includeFontPadding = false
    }

fun lp(w: Int, h: Int, weight: Float = 0f) = LinearLayout.LayoutParams(w, h, weight)

fun labeled(ctx: Context, label: String, control: View) = LinearLayout(ctx).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(0, ctx.dp(3f), 0, ctx.dp(3f))
    // With zero widths, the weights split the row 45% label and 55% control.
    addView(winText(ctx, label), lp(0, WRAP, 0.9f))
    addView(control, lp(0, WRAP, 1.1f))
}

/** Atrás (BACK o ESCAPE) sobre una vista: ejecuta la acción al soltar la tecla y CONSUME el evento
 *  siempre (no lo deja subir). */
fun android.view.View.onBack(action: () -> Unit) {
    setOnKeyListener { _, keyCode, event ->
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) &&
            event.action == KeyEvent.ACTION_UP
        ) {
            action()
        }
        // This returns true for both ACTION_DOWN and ACTION_UP of these keys and false for all
        // other keys.
        keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
    }
}

fun layered(vararg d: Drawable) = LayerDrawable(d)
/**
 * v is used for all three channels, so it should be in the range 0 to 255.
 */
fun gray(v: Int) = Color.rgb(v, v, v)
