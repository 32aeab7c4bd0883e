/*
 * Shows the text of an asset under licenses/ in a monospaced, focusable text view with a single
 * "Cerrar" button; an asset that fails to open shows a not-found message instead.
 */
package com.bridalin.sinclair

import android.graphics.Typeface

class LicenseDialog(act: MainActivity, asset: String, title: String) : WinDialog(act, title, 720f) {
    init {
        val text = try {
            act.assets.open("licenses/$asset").bufferedReader().use { it.readText() }
        } catch (_: Exception) { "No se encontró el archivo de licencia." }
        body.addView(winText(act, text, 11f).apply {
            typeface = Typeface.MONOSPACE
            isFocusable = true
        })
        addButton("Cerrar", true) {}
    }
}
