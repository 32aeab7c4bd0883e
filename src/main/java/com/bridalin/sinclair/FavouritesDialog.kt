/*
 * Lets the user reorder, delete and open the favourites that Library holds. The list is re-read
 * from Library on every action. One selected index, sel, is shared by the buttons and the rows.
 * After any change, rebuild() clears all rows and redraws them from the current list, so the views
 * never keep stale entries.
 */
package com.bridalin.sinclair

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout

/** Visor-organizador de favoritos: ordenar (subir/bajar), eliminar y abrir. */
class FavouritesDialog(act: MainActivity) :
    WinDialog(act, "Organizar favoritos", 560f) {
    private val list: LinearLayout
    /**
     * The value -1 means nothing is selected, and getOrNull then turns every button action into a
     * no-op.
     */
    private var sel = -1

    init {
        val ctx: Context = act
        list = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = rect(Color.WHITE, W.FRAME, dp(ctx, 1f))
            minimumHeight = dp(ctx, 120f)
        }
        body.addView(list, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        addButton("Abrir", true) {
            // The selection index is looked up in a freshly read list, so this opens whatever
            // entry sits at sel now.
            Library.favourites().getOrNull(sel)?.let { act.openLocalFile(it) }
        }
        // Estos botones no cierran el diálogo.
        addButton("Subir", false, false) {
            Library.favourites().getOrNull(sel)?.let {
                // sel moves by the same step as the requested move, so the highlight is redrawn on
                // the new position; the first row stays where it is.
                Library.moveFavourite(it.absolutePath, -1); if (sel > 0) sel--; rebuild()
            }
        }
        addButton("Bajar", false, false) {
            Library.favourites().getOrNull(sel)?.let {
                Library.moveFavourite(it.absolutePath, +1); sel++; rebuild()
            }
        }
        addButton("Eliminar", false, false) {
            Library.favourites().getOrNull(sel)?.let {
                // sel is left unchanged here. rebuild() clamps it, so removing the last of 3
                // entries at sel 2 leaves sel at 1.
                Library.removeFavourite(it.absolutePath); rebuild()
            }
        }
        addButton("Cerrar") {}
        // This first build runs with sel at -1, so no row starts out highlighted.
        rebuild()
    }

    private fun rebuild() {
        list.removeAllViews()
        val favs = Library.favourites()
        // This clamp keeps sel inside the list. An empty list sets it to -1.
        if (sel >= favs.size) sel = favs.size - 1
        if (favs.isEmpty()) {
            list.addView(winText(act, "No hay favoritos. Abre un programa y usa Favoritos > " +
                "Añadir a favoritos.", 13f, W.GRAY_TEXT)
                .apply { setPadding(dp(act, 8f), dp(act, 8f), dp(act, 8f), dp(act, 8f)) })
        }
        favs.forEachIndexed { i, f ->
            list.addView(winText(act, f.name, 14f,
                if (i == sel) Color.WHITE else Color.BLACK).apply {
                setPadding(dp(act, 8f), dp(act, 7f), dp(act, 8f), dp(act, 7f))
                isFocusable = true; isClickable = true
                val on = i == sel
                background = hiliteBg(act,
                    if (on) W.LIST_SEL else Color.WHITE,
                    if (on) 0xFF3A96DD.toInt() else W.MENU_HI,
                    if (on) Color.BLACK else W.ACCENT)
                // A first click selects the row and a second click opens it. Because rebuild()
                // replaces every child view, focus is requested again on the new view at index i.
                setOnClickListener { if (sel == i) { dismiss(); act.openLocalFile(f) }
                    else { sel = i; rebuild(); list.getChildAt(i)?.requestFocus() } }
            }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
}
