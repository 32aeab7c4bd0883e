package com.bridalin.sinclair

/** Button mapping storage: per game and global default. */
object RemapStore {
    /** Controller button keys, in the order of [buttonNames]. */
    val buttons = listOf("up","down","left","right","a","b","x","y",
                         "l","r","l2","r2","l3","r3","start")
    val buttonNames = listOf("Arriba","Abajo","Izquierda","Derecha","Botón A","Botón B",
        "Botón X","Botón Y","L1","R1","L2","R2","L3","R3","START")
    /** Joystick bit of each entry in [buttons]. */
    private val bits = intArrayOf(Native.JOY_UP, Native.JOY_DOWN, Native.JOY_LEFT, Native.JOY_RIGHT, Native.JOY_A,
        Native.JOY_B, Native.JOY_X, Native.JOY_Y, Native.JOY_L, Native.JOY_R, Native.JOY_L2, Native.JOY_R2,
        Native.JOY_L3, Native.JOY_R3, Native.JOY_START)
    /** Assignable values: "<none>" keeps the joystick function. */
    val values = listOf("<none>") + ('0'..'9').map { "$it" } + ('a'..'z').map { "$it" } +
                 listOf("Enter","Shift","Space","Dot")

    /**
     * Single keys are shown uppercased, e.g. "q" → "Tecla Q".
     */
    fun valueName(v: String) = when (v) {
        "<none>" -> "Por defecto (joystick)"; "Enter" -> "NEWLINE (ENTER)"
        "Shift" -> "SHIFT"; "Space" -> "ESPACIO"; "Dot" -> "PUNTO (.)"
        else -> "Tecla ${v.uppercase()}"
    }

    // ---- persistence (Settings) ----
    fun get(game: String, btn: String): String? = Settings.getString("remap/$game/$btn", "").ifEmpty { null }
    fun set(game: String, btn: String, v: String?) {
        if (v == null) Settings.remove("remap/$game/$btn") else Settings.put("remap/$game/$btn", v)
    }

    /** Value in force for a button: game override > global default > none. */
    fun effective(btn: String, game: String = Library.gameKey): String =
        get(game, btn) ?: get("_default", btn) ?: "<none>"

    // ---- key ids per joystick bit ----
    @Volatile private var cache = arrayOfNulls<IntArray>(16)

    /** Key ids mapped to a joystick bit (null = no mapping). */
    fun cached(bit: Int): IntArray? = cache.getOrNull(bit)

    /**
     * Values KeyMap cannot resolve give -1 and are skipped by applyForCurrent.
     */
    private fun idFor(v: String): Int = when (v) {
        "Enter" -> KeyMap.ENTER; "Shift" -> KeyMap.SHIFT; "Space" -> KeyMap.SPACE; "Dot" -> KeyMap.DOT
        else -> if (v.length == 1) KeyMap.idOf(v[0]) else -1
    }

    /** Rebuilds the cache from the values in force for the current game. */
    fun applyForCurrent() {
        // Built aside and published in one assignment so readers never see a half-filled table.
        val c = arrayOfNulls<IntArray>(16)
        buttons.forEachIndexed { i, b ->
            val v = effective(b)
            // The slot stays null, keeping the joystick function.
            if (v == "<none>") return@forEachIndexed
            val id = idFor(v)
            // Each bit holds at most one key, since no two buttons share a bit.
            if (id >= 0) c[bits[i]] = intArrayOf(id)
        }
        cache = c
    }
}
