/*
 * Plays a 2.5 second splash screen. A ValueAnimator drives a clock from 0 to 2500 ms, update turns
 * it into logo scale, logo and text alpha, a shine position and the view's own alpha, and onDraw
 * paints from those fields. Layout is worked out again on every draw from the current width and
 * height, with sp and dp sizes for the two text rows. finish calls onFinished once, whether the
 * animator ends or the method is called directly. Nothing is visible until start runs, because
 * both alphas begin at zero.
 */
package com.bridalin.sinclair

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.animation.PathInterpolator
import kotlin.math.min

/**
 * Portada / intro. Calculamos el layout a partir de width/height reales en
 * onDraw y usamos sp/dp escalados a la densidad del dispositivo.
 */
class IntroView(ctx: Context, private val onFinished: () -> Unit) : View(ctx) {
    private val logo = android.graphics.BitmapFactory.decodeResource(resources, R.drawable.satplay_logo)
    /**
     * Setting BlendMode on a Paint needs API 29, so on older devices the shine band is skipped and
     * only the logo is drawn.
     */
    private val shineSupported = android.os.Build.VERSION.SDK_INT >= 29
    private val linearOutSlowIn = PathInterpolator(0f, 0f, 0.2f, 1f)
    private val fastOutSlowIn = PathInterpolator(0.4f, 0f, 0.2f, 1f)

    /**
     * These starting values equal what update yields at t=0, so the first frame matches the state
     * before start.
     */
    private var logoAlpha = 0f; private var textAlpha = 0f; private var logoScale = 0.85f; private var shine = -0.35f
    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val shinePaint = Paint()

    private fun sp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)
    private fun dpx(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)

    private val text1 = "Creado por Lumen Retro"
    private val text2 = "© 2026 Lumen Retro. Todos los derechos reservados."

    private val line1 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE8E8E8.toInt(); textSize = sp(20f); textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val line2 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFB0B0B0.toInt(); textSize = sp(15f); textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }

    private val dst = RectF()

    private var done = false
    /**
     * The range equals the duration and the interpolator is linear, so animatedValue is the
     * elapsed time in ms.
     */
    private val anim = ValueAnimator.ofFloat(0f, 2500f).apply {
        duration = 2500L
        interpolator = android.view.animation.LinearInterpolator()
        addUpdateListener { update(it.animatedValue as Float) }
        addListener(object : AnimatorListenerAdapter() { override fun onAnimationEnd(a: Animator) { finish() } })
    }

    /**
     * Maps t to progress through a window that starts at a and lasts len, clamped to 0..1; for
     * example, seg(1250, 900, 700) = 0.5.
     */
    private fun seg(t: Float, a: Float, len: Float) = ((t - a) / len).coerceIn(0f, 1f)
    private fun update(t: Float) {
        logoScale = 0.85f + 0.15f * fastOutSlowIn.getInterpolation(seg(t, 0f, 900f))
        val fadeOut = fastOutSlowIn.getInterpolation(seg(t, 1900f, 400f))
        logoAlpha = linearOutSlowIn.getInterpolation(seg(t, 0f, 700f)) * (1f - fadeOut)
        textAlpha = linearOutSlowIn.getInterpolation(seg(t, 300f, 600f)) * (1f - fadeOut)
        // The shine stays parked at -0.35 until 900 ms, then moves to 1.35 at 1600 ms; onDraw only
        // draws it while it lies in (-0.30, 1.30).
        shine = if (t < 900f) -0.35f else -0.35f + 1.7f * seg(t, 900f, 700f)
        // The whole view fades out over 2300 to 2500 ms, after the logo and text have already
        // faded during 1900 to 2300 ms.
        alpha = 1f - seg(t, 2300f, 200f)
        invalidate()
    }

    init {
        setBackgroundColor(0xFF000000.toInt())
        isClickable = true
        contentDescription = "Lumen Retro"
    }

    fun start() = anim.start()
    /**
     * Listeners are removed before cancel, because cancel reports onAnimationEnd, which would call
     * finish again; done also makes any repeat call do nothing.
     */
    fun finish() { if (done) return; done = true; anim.removeAllListeners(); anim.cancel(); onFinished() }
    /**
     * The listeners are still attached here, so cancelling a running animation reaches finish and
     * onFinished through onAnimationEnd.
     */
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); anim.cancel() }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Layout proporcional a las DIMENSIONES REALES de la vista.
        val logoSize = min(w, h * 0.8f) * 0.46f
        val s1 = sp(24f); val gap1 = dpx(18f); val s2 = dpx(6f); val s3 = sp(24f)
        // The logo plus both text rows form one block that is centred vertically.
        val blockH = logoSize + gap1 + s1 + s2 + s3
        val top = (h - blockH) / 2f
        dst.set(w / 2f - logoSize / 2f, top, w / 2f + logoSize / 2f, top + logoSize)

        if (logoAlpha > 0.001f) {
            c.save()
            c.scale(logoScale, logoScale, dst.centerX(), dst.centerY())
            // Capa con alfa para el fundido del logo.
            val a = (logoAlpha * 255).toInt().coerceIn(0, 255)
            // The layer applies one alpha to the bitmap and the shine together, and keeps
            // COLOR_DODGE blending only with the logo pixels inside dst.
            val layer = c.saveLayerAlpha(dst, a)
            c.drawBitmap(logo, null, dst, bmpPaint)
            if (shineSupported && shine > -0.30f && shine < 1.30f) {
                // The band centre moves along the logo's diagonal; at shine = 0.5 it sits at the
                // logo centre.
                val bandW = logoSize * 0.35f; val cx = dst.left + logoSize * shine; val cy = dst.top + logoSize * shine
                shinePaint.shader = android.graphics.LinearGradient(cx - bandW / 2, cy + bandW * 0.25f, cx + bandW / 2, cy - bandW * 0.25f,
                    intArrayOf(0xFF000000.toInt(), 0xFF6A6A6A.toInt(), 0xFF000000.toInt()), null, android.graphics.Shader.TileMode.CLAMP)
                shinePaint.blendMode = BlendMode.COLOR_DODGE
                c.drawRect(dst, shinePaint)
            }
            // The layer is restored first and then the scale save, the reverse of the order in
            // which they were made.
            c.restoreToCount(layer); c.restore()
        }
        if (textAlpha > 0.001f) {
            val ta = (textAlpha * 255).toInt().coerceIn(0, 255)
            line1.alpha = ta; line2.alpha = ta
            val y1 = top + logoSize + gap1
            c.drawText(text1, w / 2f, baseline(s1, y1, line1), line1)
            c.drawText(text2, w / 2f, baseline(s1, y1 + s1 + s2, line2), line2)
        }
    }
    /**
     * Centres the text inside a box fontPx tall that starts at topY: half the leftover height goes
     * above, then subtracting the negative ascent moves down to the baseline. Both rows use s1 as
     * their box height.
     */
    private fun baseline(fontPx: Float, topY: Float, p: Paint) = topY + (fontPx - (p.fontMetrics.descent - p.fontMetrics.ascent)) / 2f - p.fontMetrics.ascent
}
