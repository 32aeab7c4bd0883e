/*
 * Dialog that edits controller-to-key mappings in the in-memory map values, seeded from RemapStore
 * for the game captured at construction. Combo boxes and preset buttons only write into that map.
 * Nothing persists until save runs: it writes each button through RemapStore.set, then posts
 * applyForCurrent so the key cache is rebuilt.
 */
package com.bridalin.sinclair

import android.widget.LinearLayout

/**
 * Button remapping: assigns each controller button a ZX81 key, stored per
 * game or as the global default. "<none>" keeps the joystick function.
 */
class RemapDialog(act: MainActivity) : WinDialog(act, "Configurar mandos", 620f) {
    private val game = Library.gameKey
    private val values = HashMap<String, String>()

    init {
        for (b in RemapStore.buttons) values[b] = RemapStore.effective(b, game)

        body.addView(winText(act, "Programa: " +
            (if (Library.currentName.isEmpty()) "(ninguno — se guardará como predeterminado)"
             else Library.currentName), 14f, bold = true))
        // The joystick type applies at once through act.joystick, not through the save buttons.
        body.addView(labeled(act, "Tipo de joystick", WinCombo(act, Settings.joystickNames,
            Settings.joystick) { i -> act.joystick = i }))
        body.addView(winText(act, "Asigna cada botón del mando a una tecla del ZX81. " +
            "«Por defecto» = función de joystick (A/X/Y fuego = 0, B arriba, L1 NEWLINE, R1 ESPACIO). " +
            "En el mando a distancia de la TV, OK = botón A.", 12f, W.GRAY_TEXT),
            lp(MATCH, WRAP).apply { topMargin = act.dp(4f); bottomMargin = act.dp(4f) })
        val names = RemapStore.values.map { RemapStore.valueName(it) }
        val combos = HashMap<String, WinCombo>()
        // A stored value missing from RemapStore.values gives indexOf -1. The combo then shows
        // entry 0, but values[b] keeps the stored value until the user picks an entry.
        RemapStore.buttons.forEachIndexed { i, b ->
            val combo = WinCombo(act, names, RemapStore.values.indexOf(values[b])
                .coerceAtLeast(0)) { sel -> values[b] = RemapStore.values[sel] }
            combos[b] = combo
            body.addView(labeled(act, RemapStore.buttonNames[i], combo))
        }
        // Presets: QAOP + Space, keys 5678 + 0, or reset to defaults
        val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL
            setPadding(0, act.dp(8f), 0, 0) }
        fun preset(m: Map<String, String?>) {
            RemapStore.buttons.forEach { b ->
                val v = m[b] ?: "<none>"; values[b] = v
                combos[b]?.select(RemapStore.values.indexOf(v))
            }
        }
        row.addView(WinButton(act, "QAOP + Espacio") {
            preset(mapOf("up" to "q", "down" to "a", "left" to "o", "right" to "p",
                         "a" to "Space", "x" to "Space")) }, lp(WRAP, WRAP).apply { rightMargin = act.dp(6f) })
        row.addView(WinButton(act, "Teclas 5678 + 0") {
            preset(mapOf("up" to "7", "down" to "6", "left" to "5", "right" to "8",
                         "a" to "0", "x" to "0")) }, lp(WRAP, WRAP).apply { rightMargin = act.dp(6f) })
        row.addView(WinButton(act, "Restablecer") { preset(emptyMap()) }, lp(WRAP, WRAP))
        body.addView(row)

        addButton("Guardar para este juego", isDefault = true) { save(game) }
        addButton("Predeterminado") { save("_default") }
        addButton("Cancelar") {}
    }

    private fun save(key: String) {
        RemapStore.buttons.forEach { b ->
            val v = values[b]!!
            RemapStore.set(key, b, if (v == "<none>" && key != "_default" &&
                RemapStore.effective(b, "_default") == v) null else v)
        }
        // Clears this game's overrides so the new default takes effect for it.
        if (key == "_default") RemapStore.buttons.forEach { RemapStore.set(game, it, null) }
        // The rebuild runs through Emulator.post, and applyForCurrent replaces the volatile cache
        // array in a single assignment.
        Emulator.post { RemapStore.applyForCurrent() }
        act.toast(if (key == "_default") "Configuración predeterminada guardada"
                  else "Configuración guardada para " +
                       (if (Library.currentName.isEmpty()) "este programa" else Library.currentName))
    }
}
