/*
 * Builds a dialog with a title bar, a height-capped scrolling body and a right-aligned button row,
 * which callers fill through body, buttons and addButton. show() raises DialogTracker.count and
 * the dismiss listener lowers it, and both ask the activity to update its pause state. Each show
 * therefore needs exactly one matching dismissal. Once shown, the window is sized and focus moves
 * to initialFocus(), which by default is the first added button. When no tracked dialog or menu
 * popup remains open, focus returns to the activity's screen.
 */
package com.bridalin.sinclair

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout

/**
 * Diálogo Win32 reutilizable: barra de título, cuerpo vertical con scroll,
 * fila de botones, foco inicial, UI inmersiva y pausa.
 */
open class WinDialog(
    val act: MainActivity,
    title: String,
    private val widthDp: Float = 520f
) : Dialog(act) {

    val body = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(act, 14f), dp(act, 12f), dp(act, 14f), dp(act, 8f))
    }
    val buttons = LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END
        setPadding(dp(act, 10f), dp(act, 6f), dp(act, 10f), dp(act, 10f))
    }
    private val scroll: MaxScroll
    private var firstButton: View? = null

    /** Control al que se mueve el foco al abrir; subclases lo sobrescriben. */
    open fun initialFocus(): View? = firstButton

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = rect(W.FACE, W.ACCENT, dp(act, 1f))
        }
        // Barra de título (altura fija, glifo de la app al lado del texto)
        val bar = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(W.WHITE)
        }
        bar.addView(AppGlyph(act), lp(dp(act, 16f), dp(act, 16f)).also {
            it.leftMargin = dp(act, 8f); it.rightMargin = dp(act, 8f)
        })
        // The title takes the remaining width and ends in an ellipsis, so the close box always
        // stays in view.
        bar.addView(winText(act, title, 13f).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(winText(act, "✕", 14f).apply {
            gravity = Gravity.CENTER; isFocusable = !W.tv; isClickable = true
            contentDescription = "Cerrar"
            background = hiliteBg(act, 0, W.CLOSE_RED, W.CLOSE_RED)
            setOnClickListener { dismiss() }
        }, lp(dp(act, 46f), dp(act, 30f)))
        root.addView(bar, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(act, 30f)))
        // Cuerpo con scroll propio del diálogo
        val maxH = (act.resources.displayMetrics.heightPixels * 0.92f).toInt() - dp(act, 110f)
        scroll = MaxScroll(act, maxH).apply {
            addView(body); isFillViewport = true
        }
        root.addView(scroll, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(buttons, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(root)
        // A transparent window background leaves only root's framed rectangle visible.
        window?.setBackgroundDrawable(ColorDrawable(0))
        setOnDismissListener { DialogTracker.count--; act.updatePause(); if (!DialogTracker.open && !MenuPopup.isOpen()) act.focusScreen() }
    }

    fun addButton(label: String, isDefault: Boolean = false, dismissAfter: Boolean = true, action: () -> Unit): WinButton {
        // When dismissAfter is true the dialog closes before action runs. When it is false the
        // action runs and the dialog stays open.
        val b = WinButton(act, label, isDefault) { if (dismissAfter) dismiss(); action() }
        buttons.addView(b, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.leftMargin = dp(act, 8f) })
        if (firstButton == null) firstButton = b
        return b
    }

    override fun show() {
        DialogTracker.count++
        act.updatePause()
        super.show()
        val dm = act.resources.displayMetrics
        window?.decorView?.systemUiVisibility = W.UI_FLAGS
        // The width is the smaller of 95% of the screen width and widthDp. For example, 520dp at 2
        // px per dp on a 1000-pixel screen gives min(950, 1040) = 950.
        window?.setLayout(minOf((dm.widthPixels * 0.95f).toInt(), dp(act, widthDp)), ViewGroup.LayoutParams.WRAP_CONTENT)
        // Focus is requested in a post, so it runs on a later pass of the message loop, after
        // show() returns.
        body.post { initialFocus()?.requestFocus() }
    }
}
