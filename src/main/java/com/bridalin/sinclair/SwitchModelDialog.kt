/*
 * Lists every entry of Models.list as a selectable row and switches the emulated model when the
 * choice is confirmed. Each row is tagged with its model index, and clicks set sel while refresh
 * repaints all rows. Enter on the selected row, or the Aceptar button, passes sel to
 * act.switchModel.
 */
package com.bridalin.sinclair

import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView

class SwitchModelDialog(act: MainActivity) : WinDialog(act, "Cambiar modelo", 460f) {
    private var sel = 0; private val rows = ArrayList<TextView>()
    init {
        // coerceAtLeast turns a negative current model, such as -1, into 0, so one row always
        // starts selected.
        sel = act.curModel.coerceAtLeast(0)
        val intro = winText(act, "Elige el ordenador Sinclair / Timex que quieres emular:", 14f)
        body.addView(intro, lp(MATCH,WRAP).also { it.bottomMargin = dp(act, 8f) })

        val listWrap = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; background = rect(W.WHITE, W.FRAME, dp(act,1f)) }
        for (m in 0 until Models.list.size) {
            val tv = winText(act, "", 14f)
            tv.setPadding(dp(act,8f),dp(act, if (W.tv) 8f else 6f),dp(act,8f),dp(act, if (W.tv) 8f else 6f))
            tv.isFocusable = true; tv.isClickable = true; tv.tag = m
            tv.text = Models.displayNames[m]
            tv.setOnClickListener { sel = m; refresh() }
            // Acts only when this row is already selected; otherwise it returns false and leaves
            // the key to the view's default handling.
            tv.setOnKeyListener { _, keyCode, event ->
                if (event.action==KeyEvent.ACTION_UP && (keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_ENTER) && sel==m) { dismiss(); act.switchModel(sel); true } else false
            }
            rows.add(tv); listWrap.addView(tv, lp(MATCH,WRAP))
        }
        // Tope de altura real en código (MaxScroll, no ScrollView).
        val scroll = MaxScroll(act, if (act.isPortrait) dp(act,420f) else dp(act,250f)); scroll.addView(listWrap)
        body.addView(scroll, lp(MATCH,WRAP))

        addButton("Aceptar", isDefault = true) { act.switchModel(sel) }
        addButton("Cancelar") {}
        refresh()
    }
    private fun refresh() {
        for (tv in rows) { val on = (tv.tag as Int) == sel
            tv.background = hiliteBg(act, if (on) W.LIST_SEL else W.WHITE, if (on) 0xFF3A96DD.toInt() else W.MENU_HI, if (on) W.TEXT else W.ACCENT)
            tv.setTextColor(if (on) W.WHITE else W.TEXT) }
    }
    /**
     * Focuses the selected row, or nothing when no row's tag equals sel.
     */
    override fun initialFocus() = rows.firstOrNull { it.tag == sel }
}
