/*
 * Builds a six-tab options dialog that edits a working copy of the settings and writes it back
 * only when the user confirms. Every setting is copied into a field when the dialog is built.
 * show(i) rebuilds page i from those fields, and each widget's callback writes the user's choice
 * back into its field. apply() first compares the fields with the stored values to decide what
 * must be restarted, then copies them into Settings and tells the activity. Cancel leaves Settings
 * as it was.
 */
package com.bridalin.sinclair

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/** Diálogo de opciones con lengüetas. Aceptar y Aplicar guardan los ajustes;
  * los cambios de modelo, de ampliaciones, de televisor o de borde reinician
  * el ordenador.
  */
class OptionsDialog(act: MainActivity) : WinDialog(act, "Opciones", 600f) {

    private var cur = 0
    /**
     * Starts from the model that is running when act.curModel is not negative, and otherwise falls
     * back to the stored Settings.model.
     */
    private var model = if (act.curModel >= 0) act.curModel else Settings.model
    /**
     * These fields are the working copy the widgets edit. They reach Settings only through
     * apply(), so anything changed before Cancel is dropped.
     */
    private var autoModel = Settings.autoModel
    private var tv = Settings.tv
    private var wrx = Settings.wrx
    private var zonx = Settings.zonx
    private var chroma = Settings.chroma
    private var dk = Settings.dktronics
    private var scale = Settings.scale
    private var border = Settings.border
    private var scan = Settings.scanlines
    private var scanStr = Settings.scanStrength
    private var smooth = Settings.smooth
    private var sound = Settings.sound
    /**
     * Holds an actual entry of Settings.speedValues, not a combo index; the speed combo converts
     * between the two.
     */
    private var speed = Settings.speed
    private var joy = Settings.joystick
    private var touch = Settings.touchJoy
    private var sticky = Settings.stickyShift
    private var vib = Settings.vibrate
    /**
     * A percentage; the keyboard page offers only 100, 92, 80, 65 and 50.
     */
    private var kbOp = Settings.kbOpacity
    private var fast = Settings.fastLoad
    private var auto = Settings.autoLoad
    private var lsnd = Settings.loadSound

    /**
     * The order here must match the branches of show(): tab i is tabViews[i] and is drawn by
     * branch i.
     */
    private val tabNames = listOf("Hardware", "Pantalla", "Sonido", "Joystick", "Teclado", "Cinta")
    private val tabViews = ArrayList<TextView>()
    /**
     * A single container that show() empties and refills, so only one tab's widgets exist at a
     * time.
     */
    private val page: LinearLayout

    init {
        // Barra de lengüetas
        val tabs = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        tabNames.forEachIndexed { i, name ->
            val t = winText(act, name, 14f)
            t.gravity = Gravity.CENTER
            t.isFocusable = true
            t.isClickable = true
            t.setPadding(dp(act, 10f), dp(act, 6f), dp(act, 10f), dp(act, 6f))
            t.setOnClickListener { show(i) }
            // En TV el simple foco lleva a la lengüeta (foco y pestaña van juntos)
            t.setOnFocusChangeListener { _, f -> if (f && W.tv) show(i) }
            tabViews.add(t)
            tabs.addView(t, lp(WRAP_CONTENT, WRAP_CONTENT))
        }
        // Putting the tab row in a horizontal scroller lets the six tabs scroll instead of being
        // squeezed when they are wider than the dialog.
        body.addView(HorizontalScrollView(act).apply {
            isHorizontalScrollBarEnabled = false
            addView(tabs)
        }, lp(MATCH_PARENT, WRAP_CONTENT))

        page = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        body.addView(FrameLayout(act).apply {
            background = rect(Color.WHITE, W.BORDER, dp(act, 1f))
            setPadding(dp(act, 12f), dp(act, 10f), dp(act, 12f), dp(act, 10f))
            addView(page)
        }, lp(MATCH_PARENT, WRAP_CONTENT))

        // Aceptar and Aplicar run the same apply(). Aplicar passes dismissAfter = false, so the
        // dialog stays open and the user can keep editing. Cancelar has an empty action.
        addButton("Aceptar", isDefault = true) { apply() }
        addButton("Cancelar") {}
        addButton("Aplicar", dismissAfter = false) { apply() }
        // This call must come last, because show() uses both page and the filled tabViews list.
        show(0)
    }

    /**
     * On TV, focusing this tab also fires its focus listener, which calls show(0) again and
     * redraws the same page.
     */
    override fun initialFocus(): TextView = tabViews[0]

    // ---- ensamblado de lengüetas -------------------------------------------------

    private fun show(i: Int) {
        cur = i
        // The selected tab gets the same white bordered box as the page frame below it, so the two
        // look joined, while the other tabs get the bar highlight.
        tabViews.forEachIndexed { j, t ->
            t.background = if (j == i) rect(Color.WHITE, W.BORDER, dp(act, 1f))
                           else hiliteBg(act, W.FACE, W.BAR_HI, W.BAR_HI_BORDER)
        }
        // Widgets are rebuilt from the fields each time. So ticking WRX on tab 0, moving to tab 1
        // and coming back creates the checkbox with wrx = true again.
        page.removeAllViews()
        when (i) {
            0 -> { // Hardware
                val g = WinGroup(act, "Modelo y memoria")
                g.body.addView(
                    WinCombo(act, Models.displayNames, model) { model = it },
                    lp(MATCH_PARENT, WRAP_CONTENT))
                g.body.addView(winText(act, "TS1500, TS1000, ZX81 y ZX80 con distintas cantidades de RAM. Al cambiar de modelo se reinicia el ordenador.", 12f, W.GRAY_TEXT),
                    lp(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(act, 4f) })
                page.addView(g, lp(MATCH_PARENT, WRAP_CONTENT))
                val tvg = WinGroup(act, "Televisor")
                tvg.body.addView(WinCombo(act, Settings.tvNames, tv) { tv = it },
                    lp(MATCH_PARENT, WRAP_CONTENT))
                page.addView(tvg, lp(MATCH_PARENT, WRAP_CONTENT))
                val hw = WinGroup(act, "Ampliaciones de hardware")
                hw.body.addView(WinCheck(act, "WRX: gráficos de alta resolución", wrx) { wrx = it })
                hw.body.addView(WinCheck(act, "Sonido Zon X-81 (chip AY)", zonx) { zonx = it })
                hw.body.addView(WinCheck(act, "Chroma 81 (color)", chroma) { chroma = it })
                hw.body.addView(WinCheck(act, "Tarjeta de gráficos dk'tronics (4K)", dk) { dk = it })
                hw.body.addView(WinCheck(act, "Cambiar de modelo automáticamente según el programa (.o → ZX80, RAM suficiente)", autoModel) { autoModel = it })
                page.addView(hw, lp(MATCH_PARENT, WRAP_CONTENT))
            }
            1 -> { // Pantalla
                val g = WinGroup(act, "Pantalla")
                g.body.addView(
                    labeled(act, "Escala", WinCombo(act, Settings.scaleNames, scale) { scale = it }))
                g.body.addView(
                    labeled(act, "Borde", WinCombo(act, Settings.borderNames, border) { border = it }))
                page.addView(g, lp(MATCH_PARENT, WRAP_CONTENT))
                val f = WinGroup(act, "Filtros")
                f.body.addView(WinCheck(act, "Líneas de exploración (efecto CRT)", scan) { scan = it })
                f.body.addView(
                    labeled(act, "Intensidad de las líneas",
                        WinCombo(act, listOf("Suave", "Media", "Fuerte"), scanStr) { scanStr = it }))
                f.body.addView(WinCheck(act, "Suavizado bilineal", smooth) { smooth = it })
                page.addView(f, lp(MATCH_PARENT, WRAP_CONTENT))
            }
            2 -> { // Sonido
                val g = WinGroup(act, "Sonido")
                g.body.addView(WinCheck(act, "Sonido activado", sound) { sound = it })
                g.body.addView(winText(act, "El ZX80/ZX81 no tiene altavoz: el sonido es el zumbido de la pantalla y de la cinta, y el chip Zon X-81 si está activado.", 12f, W.GRAY_TEXT))
                page.addView(g, lp(MATCH_PARENT, WRAP_CONTENT))
                val sp = WinGroup(act, "Velocidad de emulación")
                sp.body.addView(WinCombo(act, Settings.speedNames,
                        Settings.speedValues.indexOf(speed).coerceAtLeast(0)) {
                            speed = Settings.speedValues[it]
                        }, lp(MATCH_PARENT, WRAP_CONTENT))
                page.addView(sp, lp(MATCH_PARENT, WRAP_CONTENT))
            }
            3 -> { // Joystick
                val g = WinGroup(act, "Joystick emulado")
                g.body.addView(
                    labeled(act, "Tipo", WinCombo(act, Settings.joystickNames, joy) { joy = it }))
                g.body.addView(winText(act, "El ZX81 no tiene puerto de joystick: el mando, la cruceta del mando a distancia (OK = fuego) y el joystick táctil pulsan estas teclas.", 12f, W.GRAY_TEXT))
                page.addView(g, lp(MATCH_PARENT, WRAP_CONTENT))
                val tj = WinGroup(act, "Joystick táctil")
                // touch stores the position in this list: 0 automatic, 1 always shown, 2 never
                // shown.
                tj.body.addView(WinCombo(act, listOf("Automático (solo en móviles y tabletas)",
                            "Mostrar siempre", "No mostrar nunca"), touch) { touch = it },
                    lp(MATCH_PARENT, WRAP_CONTENT))
                page.addView(tj, lp(MATCH_PARENT, WRAP_CONTENT))
                page.addView(WinButton(act, "Configurar botones del mando…") {
                    RemapDialog(act).show()
                }, lp(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(act, 8f) })
            }
            4 -> { // Teclado
                val g = WinGroup(act, "Teclado virtual")
                g.body.addView(WinCheck(act, "SHIFT fijo (se suelta tras la siguiente tecla)", sticky) { sticky = it })
                g.body.addView(WinCheck(act, "Vibrar al pulsar", vib) { vib = it })
                // Works the same way as the speed combo. For example, a stored 70 is not in
                // opVals, so indexOf returns -1, which becomes 0 and shows "100%", while kbOp
                // stays 70 until a value is picked.
                val opVals = listOf(100, 92, 80, 65, 50)
                g.body.addView(
                    labeled(act, "Opacidad", WinCombo(act, listOf("100%", "92%", "80%", "65%", "50%"),
                            opVals.indexOf(kbOp).coerceAtLeast(0)) { kbOp = opVals[it] }))
                page.addView(g, lp(MATCH_PARENT, WRAP_CONTENT))
                val pk = WinGroup(act, "Teclado físico")
                pk.body.addView(winText(act, "Mayús/Ctrl/Alt = SHIFT · Intro = NEWLINE · Retroceso = RUBOUT · Los signos de puntuación se traducen a SHIFT + tecla.", 12f, W.GRAY_TEXT))
                page.addView(pk, lp(MATCH_PARENT, WRAP_CONTENT))
            }
            5 -> { // Cinta
                val g = WinGroup(act, "Grabadora de cintas")
                g.body.addView(WinCheck(act, "Carga rápida (instantánea)", fast) { fast = it })
                g.body.addView(WinCheck(act, "Autocarga al abrir un programa (teclea LOAD \"\")", auto) { auto = it })
                g.body.addView(WinCheck(act, "Sonido de carga (sin carga rápida)", lsnd) { lsnd = it })
                page.addView(g, lp(MATCH_PARENT, WRAP_CONTENT))
            }
        }
    }

    // ---- Aceptar: aplicar todo --------------------------------------------------

    private fun apply() {
        // Must be computed before the assignments below. Once Settings is overwritten, every one
        // of these comparisons would be equal.
        val resetHw = wrx != Settings.wrx || zonx != Settings.zonx || chroma != Settings.chroma ||
                dk != Settings.dktronics || tv != Settings.tv || border != Settings.border
        // Compared with the model that is running, not with Settings.model. Picking the model
        // already in use therefore causes no restart, even if the stored value differs.
        val newModel = model != act.curModel
        val rebuild = touch != Settings.touchJoy   // visibilidad del joystick táctil

        Settings.autoModel = autoModel; Settings.tv = tv
        Settings.wrx = wrx; Settings.zonx = zonx
        Settings.chroma = chroma; Settings.dktronics = dk
        Settings.scale = scale; Settings.border = border
        Settings.scanlines = scan; Settings.scanStrength = scanStr; Settings.smooth = smooth
        Settings.sound = sound; Settings.speed = speed
        Settings.touchJoy = touch
        Settings.stickyShift = sticky; Settings.vibrate = vib; Settings.kbOpacity = kbOp
        Settings.fastLoad = fast; Settings.autoLoad = auto; Settings.loadSound = lsnd
        // The joystick type is not written to Settings here. It goes through act.joystick, and
        // only when it differs from the stored value.
        if (joy != Settings.joystick) act.joystick = joy
        // Runs after every Settings field has been written, so the activity picks up the new
        // values before any model switch or recreate.
        act.pushOptions()
        // A hardware change alone still restarts the machine with the same model. For example, if
        // only the border changed, resetHw is true and switchModel gets the unchanged model.
        if (newModel || resetHw) act.switchModel(model)
        // Comes last, after all values are stored. The activity that is rebuilt then shows or
        // hides the touch joystick according to the new touchJoy.
        if (rebuild) act.recreate()
    }
}
