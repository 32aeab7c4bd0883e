/*
 * Shows ten save-state slots as a grid of cells, each with a thumbnail, a name and the file's
 * date, and lets the user save, load or delete the selected one. The constructor builds each cell
 * through buildCell, which fills it with fillCell from Library.stateFile and Library.thumb. select
 * keeps sel and the highlight in step, and refreshCell redraws one cell after its files change.
 * Cell index and slot number are the same, because cells are added in order 0 to 9.
 */
package com.bridalin.sinclair

import android.view.Gravity
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StatesDialog(act: MainActivity) :
    WinDialog(act, "Estados guardados — " + (if (Library.currentName.isEmpty()) "sin programa" else Library.currentName), 720f) {

    /**
     * Selected slot; it starts at 1, matching select(1) and initialFocus.
     */
    private var sel = 1
    private val cells = ArrayList<LinearLayout>()
    private val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "ES"))

    init {
        val perRow = if (act.isPortrait) 2 else 5
        var rowLayout: LinearLayout? = null
        for (s in 0..9) {
            // A new row starts whenever s is a multiple of perRow, so slot 0 always creates one
            // and rowLayout is set before first use; with 5 per row, slots 0 and 5 open the two
            // rows.
            if (s % perRow == 0) { rowLayout = LinearLayout(act); rowLayout.orientation = LinearLayout.HORIZONTAL; body.addView(rowLayout, lp(MATCH,WRAP)) }
            val cell = buildCell(s)
            cells.add(cell)
            // Zero width with weight 1 splits each row's width equally among its cells.
            val p = lp(0,WRAP,1f); p.setMargins(dp(act,3f),dp(act,3f),dp(act,3f),dp(act,3f))
            rowLayout!!.addView(cell, p)
        }
        // The cell is redrawn 400 ms after saveSlot rather than at once, so it reads the state and
        // thumbnail files as they stand after the save call.
        addButton("Guardar", isDefault = true) { act.saveSlot(sel); body.postDelayed({ refreshCell(sel) }, 400) }
        addButton("Cargar") { act.loadSlot(sel) }
        addButton("Borrar") { Library.stateFile(sel).delete(); Library.thumbFile(sel).delete(); refreshCell(sel) }
        addButton("Cerrar") {}
        select(1)
    }

    private fun buildCell(s: Int): LinearLayout {
        val c = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            isFocusable = true; isClickable = true; setPadding(dp(act,4f),dp(act,4f),dp(act,4f),dp(act,4f))
            // A tap on the already selected cell closes the dialog and loads that slot; a tap on
            // any other cell only selects it.
            setOnClickListener { if (sel==s) { dismiss(); act.loadSlot(s) } else select(s) }
            setOnFocusChangeListener { _, hasFocus -> if (hasFocus) select(s) }
            // Enter or D-pad centre moves focus to the first button, Guardar, because it was added
            // first.
            setOnKeyListener { _, keyCode, event ->
                if (event.action== KeyEvent.ACTION_UP && (keyCode== KeyEvent.KEYCODE_DPAD_CENTER || keyCode== KeyEvent.KEYCODE_ENTER)) { buttons.getChildAt(0).requestFocus(); true } else false
            }
        }
        val thumb = ImageView(act).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(0xFF000000.toInt()) }
        c.addView(thumb, lp(MATCH, dp(act, if (W.tv) 90f else 72f)))
        val label = winText(act, if (s==0) "Rápida" else "Ranura $s", 13f, bold = true); label.gravity=Gravity.CENTER; c.addView(label)
        val info = winText(act, "", 11f, W.GRAY_TEXT); info.gravity=Gravity.CENTER; c.addView(info)
        // fillCell depends on this child order: thumbnail at 0, label at 1, info at 2.
        c.tag = s; fillCell(c, s); return c
    }

    private fun fillCell(c: LinearLayout, s: Int) {
        val thumb = c.getChildAt(0) as ImageView
        val info = c.getChildAt(2) as TextView
        val file = Library.stateFile(s)
        // A slot counts as filled only when its state file exists; the info line then shows the
        // file's modification time as dd/MM/yyyy HH:mm.
        if (file.exists()) { thumb.setImageBitmap(Library.thumb(s)); info.text = fmt.format(Date(file.lastModified())) }
        else { thumb.setImageDrawable(null); info.text = "Vacía" }
    }

    private fun refreshCell(s: Int) = fillCell(cells[s], s)

    private fun select(s: Int) {
        sel = s
        for ((i, c) in cells.withIndex()) {
            val on = i == s
            c.background = hiliteBg(act,
                if (on) W.BAR_HI else W.WHITE,
                W.MENU_HI,
                W.ACCENT,
                0f,
                if (on) W.ACCENT else W.BORDER)
        }
    }

    override fun initialFocus() = cells[1]
}
