/*
 * Holds shared ARGB colour constants, the immersive full-screen flag set and two mutable display
 * settings that the dialogs and views read.
 */
package com.bridalin.sinclair

import android.view.View

object W {
    /**
     * Hex literals above 0x7FFFFFFF are Long, so toInt() keeps the low 32 bits and gives an Int
     * colour with alpha FF that is still a compile-time constant.
     */
    const val FACE = 0xFFF0F0F0.toInt()
    const val BTN = 0xFFE1E1E1.toInt()
    const val BTN_HI = 0xFFE5F1FB.toInt()
    const val ACCENT = 0xFF0078D7.toInt()
    const val CLOSE_RED = 0xFFE81123.toInt()
    const val BAR_HI = 0xFFCCE8FF.toInt()
    const val BAR_HI_BORDER = 0xFF99D1FF.toInt()
    const val ZX_GREEN = 0xFF00C000.toInt()
    const val ZX_YELLOW = 0xFFF2D000.toInt()
    const val ZX_RED = 0xFFD80000.toInt()
    const val ZX_CYAN = 0xFF00B8E0.toInt()
    val rainbow = intArrayOf(ZX_RED, ZX_YELLOW, ZX_GREEN, ZX_CYAN)
    const val MENU_BG = 0xFFF2F2F2.toInt()
    const val MENU_HI = 0xFF91C9F7.toInt()
    const val BORDER = 0xFFADADAD.toInt()
    const val LIST_SEL = 0xFF0078D7.toInt()
    const val WHITE = 0xFFFFFFFF.toInt()
    const val TEXT = 0xFF000000.toInt()
    const val DISABLED = 0xFFA0A0A0.toInt()
    // Pantalla completa inmersiva: barras del sistema ocultas.
    @Suppress("DEPRECATION")
    val UI_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    var scale = 1f
    /**
     * When true, StatesDialog uses 90 dp thumbnails instead of 72 dp and SwitchModelDialog uses 8
     * dp rather than 6 dp vertical row padding.
     */
    var tv = false

    const val FRAME = 0xFF7A7A7A.toInt()
    const val LINE = 0xFFD7D7D7.toInt()
    const val GRAY_TEXT = 0xFF6D6D6D.toInt()
    const val WORKSPACE = 0xFF6B6B6B.toInt()
}
