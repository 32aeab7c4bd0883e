package com.bridalin.sinclair

/** Modelos emulados: máquina y RAM (en KB) tal como las dan Native.model() y Native.ram(). */
object Models {
    const val ZX80 = 0; const val ZX81 = 1; const val TS1000 = 2; const val TS1500 = 3

    class Model(val machine: Int, val ram: Int, val name: String, val short: String) {
        val zx80: Boolean get() = machine == ZX80
    }

    val list = listOf(
        Model(TS1500, 16, "Timex Sinclair 1500 (16K)", "TS1500"),
        Model(TS1000, 2, "Timex Sinclair 1000 (2K)", "TS1000 2K"),
        Model(TS1000, 16, "Timex Sinclair 1000 (16K)", "TS1000 16K"),
        Model(ZX81, 1, "Sinclair ZX81 (1K)", "ZX81 1K"),
        Model(ZX81, 16, "Sinclair ZX81 (16K)", "ZX81 16K"),
        Model(ZX80, 1, "Sinclair ZX80 (1K)", "ZX80 1K"),
        Model(ZX80, 16, "Sinclair ZX80 (16K)", "ZX80 16K"),
    )
    val displayNames = list.map { it.name }

    fun short(i: Int): String = list.getOrNull(i)?.short ?: "?"
    fun indexOf(model: Int, ram: Int): Int = list.indexOfFirst { it.machine == model && it.ram == ram }

    /** ROMs que el usuario puede poner en Library.systemDir (Herramientas > ROMs externas). */
    val externalRomNames = listOf("zx80.rom", "zx81.rom", "ts1500.rom")
}
