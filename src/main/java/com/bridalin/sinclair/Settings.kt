package com.bridalin.sinclair

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Ajustes persistentes (SharedPreferences); MainActivity llama a init antes de leerlos. */
object Settings {
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) { prefs = ctx.getSharedPreferences("ajustes", Context.MODE_PRIVATE) }

    fun getString(key: String, def: String): String = prefs.getString(key, def) ?: def
    fun put(key: String, v: String) { prefs.edit().putString(key, v).apply() }
    fun remove(key: String) { prefs.edit().remove(key).apply() }

    private class IntPref(val def: Int) : ReadWriteProperty<Any, Int> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = prefs.getInt(property.name, def)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) { prefs.edit().putInt(property.name, value).apply() }
    }
    private class BoolPref(val def: Boolean) : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = prefs.getBoolean(property.name, def)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) { prefs.edit().putBoolean(property.name, value).apply() }
    }

    /** Índice en Models.list del modelo guardado. */
    val model: Int get() = prefs.getInt("model", 0)
    fun setModel(i: Int) { prefs.edit().putInt("model", i).apply() }

    var autoModel by BoolPref(true)
    var tv by IntPref(0)
    var wrx by BoolPref(false)
    var zonx by BoolPref(false)
    var chroma by BoolPref(false)
    var dktronics by BoolPref(false)
    var scale by IntPref(0)
    var border by IntPref(1)
    var scanlines by BoolPref(false)
    var scanStrength by IntPref(1)
    var smooth by BoolPref(false)
    var sound by BoolPref(true)
    var speed by IntPref(100)
    var joystick by IntPref(1)
    var touchJoy by IntPref(0)
    var stickyShift by BoolPref(true)
    var vibrate by BoolPref(true)
    var kbOpacity by IntPref(92)
    var fastLoad by BoolPref(true)
    var autoLoad by BoolPref(true)
    var loadSound by BoolPref(true)
    var lastDir: String
        get() = getString("lastDir", "")
        set(v) = put("lastDir", v)

    val tvNames = listOf("PAL (50 Hz)", "NTSC (60 Hz)")
    val scaleNames = listOf("Ajustar a la ventana", "Múltiplo entero", "Estirar")
    val borderNames = listOf("Completo", "Normal", "Sin borde")
    val speedNames = listOf("100 % (normal)", "200 %", "Turbo")
    val speedValues = listOf(100, 200, 0)
    val joystickNames = listOf("Ninguno", "Cursor (5-6-7-8, fuego 0)", "Cursor con SHIFT", "QAOP (fuego ESPACIO)")

    /** Pasa al núcleo el modelo guardado y las opciones de hardware, televisor, borde y cinta. */
    fun applyCoreOptions() {
        val m = Models.list.getOrNull(model)
        Native.setOption("machine", (m?.machine ?: -1).toString())
        Native.setOption("ram", (m?.ram ?: 0).toString())
        Native.setOption("tv", tv.toString())
        Native.setOption("border", border.toString())
        for ((k, v) in listOf("wrx" to wrx, "zonx" to zonx, "chroma" to chroma, "dktronics" to dktronics,
                "fastload" to fastLoad, "loadsound" to loadSound)) Native.setOption(k, if (v) "1" else "0")
    }
}
