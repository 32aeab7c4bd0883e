package com.bridalin.sinclair

import android.Manifest
import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.floor

/**
 * Ventana principal: barra de menús, pantalla del ordenador, barra de estado, teclado virtual,
 * grabadora de cintas y joystick táctil; lleva el teclado, el mando y los menús al emulador.
 */
class MainActivity : Activity(), Emulator.Listener, CassetteView.Host {

    /** Índice en Models.list del modelo en marcha (-1 hasta el primer estado). */
    var curModel = -1
        private set
    var joystick: Int
        get() = Settings.joystick
        set(v) { Settings.joystick = v }
    val isPortrait: Boolean get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    private lateinit var root: FrameLayout
    private lateinit var menuBar: MenuBar
    private lateinit var screen: ScreenView
    private lateinit var statusText: TextView
    private lateinit var keyboard: ZX81KeyboardView
    private lateinit var cassette: CassetteView
    /** Pestañas de la vista vertical y su panel. */
    private val tabs = ArrayList<Pair<TextView, View>>()
    private val kbShown get() = keyboard.visibility == View.VISIBLE
    private val cassetteShown get() = cassette.visibility == View.VISIBLE
    private var fullscreen = false
    private var padMask = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        Library.init(this)
        Settings.init(this)
        W.tv = (getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        W.scale = if (W.tv) 1.2f else 1f
        Emulator.listener = this
        Emulator.start(Library.systemDir.absolutePath)
        buildLayout()
        if (savedInstanceState == null) {
            lateinit var intro: IntroView
            intro = IntroView(this) { root.removeView(intro); focusScreen() }
            intro.setOnClickListener { intro.finish() }
            root.addView(intro, FrameLayout.LayoutParams(MATCH, MATCH))
            intro.start()
        }
    }

    private fun buildLayout() {
        menuBar = MenuBar(this, menus()) { menusClosed() }
        MenuPopup.onAllClosed = { menusClosed() }
        screen = ScreenView()
        statusText = winText(this, "", 12f, W.TEXT).apply {
            maxLines = 1; background = rect(W.FACE, W.LINE, dp(this, 1f))
            setPadding(dp(this, 8f), dp(this, 3f), dp(this, 8f), dp(this, 3f))
        }
        keyboard = ZX81KeyboardView(this) { showKeyboard(false) }
        cassette = CassetteView(this, this)
        val joyOn = when (Settings.touchJoy) {
            1 -> true
            2 -> false
            else -> !W.tv && packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        }
        val touchJoystick = if (joyOn) TouchJoystickView(this, isPortrait) else null
        val screenFrame = FrameLayout(this).apply { addView(screen, FrameLayout.LayoutParams(MATCH, MATCH)) }
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(W.FACE) }
        col.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(menuBar) }, lp(MATCH, WRAP))
        col.addView(screenFrame, lp(MATCH, 0, 1f))
        if (isPortrait) {
            // Vertical: pestañas Teclado / Joystick / Cinta bajo la pantalla, una a la vista.
            val tabRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            val panel = FrameLayout(this)
            for ((name, v) in listOf("Teclado" to keyboard, "Joystick" to touchJoystick, "Cinta" to cassette)) {
                if (v == null) continue
                val t = winText(this, name, 14f).apply {
                    gravity = Gravity.CENTER; isFocusable = true; isClickable = true
                    setPadding(0, dp(this, 6f), 0, dp(this, 6f))
                    setOnClickListener { selectTab(v) }
                }
                tabs += t to v
                tabRow.addView(t, lp(0, WRAP, 1f))
                panel.addView(v, FrameLayout.LayoutParams(MATCH, if (v === keyboard) WRAP else dp(this, 240f)))
            }
            col.addView(tabRow, lp(MATCH, WRAP))
            col.addView(panel, lp(MATCH, WRAP))
            selectTab(keyboard)
        } else {
            // Horizontal: joystick, teclado y grabadora sobre la pantalla.
            if (touchJoystick != null) screenFrame.addView(touchJoystick, FrameLayout.LayoutParams(MATCH, MATCH))
            screenFrame.addView(keyboard, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))
            screenFrame.addView(cassette, FrameLayout.LayoutParams(dp(this, 340f), MATCH, Gravity.END))
            keyboard.visibility = View.GONE
            cassette.visibility = View.GONE
        }
        col.addView(statusText, lp(MATCH, WRAP))
        root = FrameLayout(this).apply { addView(col, FrameLayout.LayoutParams(MATCH, MATCH)) }
        setContentView(root)
        focusScreen()
    }

    private fun menus(): List<Pair<String, () -> List<MItem>>> = listOf(
        "Archivo" to { listOf(
            MItem("Abrir…", "Ctrl+O") { openPicker() },
            MItem("Explorador de archivos…") { FileBrowserDialog(this).show() },
            MItem("Recientes", sub = {
                Library.recents().map { f -> MItem(f.name) { openLocalFile(f) } }
                    .ifEmpty { listOf(MItem("(ninguno)", enabled = { false })) }
            }),
            MItem.SEP,
            MItem("Estados guardados…") { StatesDialog(this).show() },
            MItem("Grabación rápida", "F2") { saveSlot(0) },
            MItem("Carga rápida", "F3") { loadSlot(0) },
            MItem.SEP,
            MItem("Captura de pantalla", "F4") { screenshot() },
        ) },
        "Edición" to { listOf(MItem("Pegar texto…") { PasteTextDialog(this).show() }) },
        "Ver" to { listOf(
            MItem("Teclado virtual", "SELECT", checked = { kbShown }) { showKeyboard(!kbShown) },
            MItem("Grabadora de cintas", checked = { cassetteShown }) { showCassette(!cassetteShown) },
            MItem("Pantalla completa", "F11", checked = { fullscreen }) { setFullscreen(!fullscreen) },
        ) },
        "Control" to { listOf(
            MItem("Pausa", "Pausa", checked = { Emulator.userPaused }) { togglePause() },
            MItem("Reiniciar", "F5") { reset() },
            MItem("Cambiar modelo…", "Ctrl+W") { SwitchModelDialog(this).show() },
            MItem.SEP,
            MItem("Cinta", sub = { listOf(MItem("Teclear LOAD \"\"") { Emulator.post { typeLoad() } }) }),
        ) },
        "Favoritos" to { listOf(
            MItem("Añadir a favoritos", enabled = { Library.currentPath.isNotEmpty() }) {
                toast(if (Library.addFavourite(Library.currentPath)) "Añadido a favoritos" else "Ya está en favoritos")
            },
            MItem("Organizar favoritos…") { FavouritesDialog(this).show() },
        ) + Library.favourites().flatMapIndexed { i, f ->
            listOfNotNull(MItem.SEP.takeIf { i == 0 }, MItem(f.name) { openLocalFile(f) })
        } },
        "Herramientas" to { listOf(
            MItem("Opciones…") { OptionsDialog(this).show() },
            MItem("Configurar mandos…") { RemapDialog(this).show() },
            MItem("ROMs externas", sub = { Models.externalRomNames.map { n -> MItem(n) { pickRom(n) } } }),
        ) },
        "Ayuda" to { listOf(
            MItem("Controles y atajos…", "F1") { HelpDialog(this).show() },
            MItem("Acerca de…") { AboutDialog(this).show() },
        ) },
    )

    // ---- Pantalla, estado y pausa ----

    /** Pantalla del ordenador: el último fotograma, escalado, suavizado y con líneas de exploración. */
    private inner class ScreenView : View(this@MainActivity) {
        private val paint = Paint()
        private val scan = Paint()
        private val dst = RectF()

        init { isFocusable = true; isFocusableInTouchMode = true; setBackgroundColor(Color.BLACK) }

        override fun onDraw(c: Canvas) {
            Emulator.withFrame { b ->
                if (b == null) return@withFrame
                val fit = minOf(width / b.width.toFloat(), height / b.height.toFloat())
                val mode = Settings.scale   // 0 ajustar, 1 múltiplo entero, 2 estirar
                val s = if (mode == 1) maxOf(1f, floor(fit)) else fit
                val w = if (mode == 2) width.toFloat() else b.width * s
                val h = if (mode == 2) height.toFloat() else b.height * s
                dst.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
                paint.isFilterBitmap = Settings.smooth
                c.drawBitmap(b, null, dst, paint)
                if (Settings.scanlines) {
                    scan.color = Color.argb(60 + 45 * Settings.scanStrength, 0, 0, 0)
                    val step = dst.height() / b.height
                    for (y in 0 until b.height) c.drawRect(dst.left, dst.top + y * step + step / 2, dst.right, dst.top + (y + 1) * step, scan)
                }
            }
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            // En pantalla completa un toque arriba muestra los menús; otro más abajo los oculta.
            if (fullscreen && e.actionMasked == MotionEvent.ACTION_DOWN)
                menuBar.visibility = if (e.y < dp(this, 48f)) View.VISIBLE else View.GONE
            return true
        }
    }

    override fun onFrame() { screen.invalidate() }

    override fun onStatus(s: Emulator.Status) {
        curModel = s.modelIdx
        KeyMap.zx80 = Models.list.getOrNull(s.modelIdx)?.zx80 == true
        statusText.text = "${s.machine}   ·   Velocidad ${s.speedPct} %   ·   CPU ${s.cpuPct} %" +
            if (s.paused) "   ·   En pausa" else ""
        cassette.update(s)
        keyboard.invalidate()
    }

    override fun onCoreMessage(msg: String) = toast(msg)

    override fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    /** La emulación se pausa mientras haya un diálogo o un menú abierto, con la entrada suelta. */
    fun updatePause() {
        val paused = DialogTracker.open || MenuPopup.isOpen()
        if (paused) { Emulator.releaseAllInput(); padMask = 0; keyboard.resetLatches() }
        Emulator.menuPaused = paused
    }

    fun focusScreen() { screen.requestFocus() }

    private fun menusClosed() {
        menuBar.clearSelection()
        if (fullscreen) menuBar.visibility = View.GONE
        updatePause()
        focusScreen()
    }

    private fun openMenus() { menuBar.visibility = View.VISIBLE; menuBar.focusFirst() }

    private fun togglePause() { Emulator.userPaused = !Emulator.userPaused }

    private fun setFullscreen(on: Boolean) {
        fullscreen = on
        menuBar.visibility = if (on) View.GONE else View.VISIBLE
        statusText.visibility = menuBar.visibility
    }

    private fun selectTab(v: View?) {
        for ((t, p) in tabs) {
            p.visibility = if (p === v) View.VISIBLE else View.GONE
            t.background = rect(if (p === v) W.WHITE else W.FACE, W.BORDER, dp(this, 1f))
        }
    }

    private fun showKeyboard(on: Boolean) {
        if (tabs.isNotEmpty()) selectTab(if (on) keyboard else null)
        else keyboard.visibility = if (on) View.VISIBLE else View.GONE
        if (on) keyboard.requestFocus() else { keyboard.resetLatches(); focusScreen() }
    }

    private fun showCassette(on: Boolean) {
        if (tabs.isNotEmpty()) selectTab(if (on) cassette else null)
        else cassette.visibility = if (on) View.VISIBLE else View.GONE
        if (on && W.tv) cassette.firstFocusable.requestFocus() else if (!on) focusScreen()
    }

    override fun closeCassette() = showCassette(false)

    override fun openTape() { FileBrowserDialog(this).show() }

    override fun onPause() { super.onPause(); Emulator.lifecyclePaused = true }

    /** Los diálogos y menús de esta ventana se van con ella sin avisar: la nueva empieza sin ninguno abierto. */
    override fun onDestroy() {
        MenuPopup.dismissAll(); DialogTracker.count = 0; updatePause()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        Emulator.lifecyclePaused = false
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = W.UI_FLAGS
    }

    // ---- Teclado físico, mando y mando a distancia ----

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.repeatCount > 0 && (joyBit(keyCode) >= 0 || KeyMap.physical(keyCode) != null)) return true
        if (event.isCtrlPressed && keyCode == KeyEvent.KEYCODE_O) { openPicker(); return true }
        if (event.isCtrlPressed && keyCode == KeyEvent.KEYCODE_W) { SwitchModelDialog(this).show(); return true }
        when (keyCode) {
            KeyEvent.KEYCODE_F1 -> HelpDialog(this).show()
            KeyEvent.KEYCODE_F2 -> saveSlot(0)
            KeyEvent.KEYCODE_F3 -> loadSlot(0)
            KeyEvent.KEYCODE_F4 -> screenshot()
            KeyEvent.KEYCODE_F5 -> reset()
            KeyEvent.KEYCODE_F11 -> setFullscreen(!fullscreen)
            KeyEvent.KEYCODE_BREAK -> togglePause()
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BUTTON_MODE -> openMenus()
            KeyEvent.KEYCODE_BUTTON_SELECT -> showKeyboard(!kbShown)
            else -> return inputKey(keyCode, event, true) || super.onKeyDown(keyCode, event)
        }
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        inputKey(keyCode, event, false) || super.onKeyUp(keyCode, event)

    /** Botones del mando → bits del joystick; teclas → teclas del ordenador; signos → SHIFT + tecla. */
    private fun inputKey(keyCode: Int, event: KeyEvent, down: Boolean): Boolean {
        val bit = joyBit(keyCode)
        if (bit >= 0) {
            padMask = if (down) padMask or (1 shl bit) else padMask and (1 shl bit).inv()
            Emulator.setJoy(Emulator.SRC_KEYS, padMask)
            return true
        }
        val ch = event.unicodeChar.toChar()
        if (ch != '.' && KeyMap.isPunctuation(ch)) {
            if (down) Emulator.typeCombo(KeyMap.charToKeys(ch))
            return true
        }
        val keys = KeyMap.physical(keyCode) ?: return false
        for (k in keys) if (down) Emulator.keyDown(k) else Emulator.keyUp(k)
        return true
    }

    private fun joyBit(keyCode: Int): Int = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> Native.JOY_UP
        KeyEvent.KEYCODE_DPAD_DOWN -> Native.JOY_DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> Native.JOY_LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> Native.JOY_RIGHT
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A -> Native.JOY_A
        KeyEvent.KEYCODE_BUTTON_B -> Native.JOY_B
        KeyEvent.KEYCODE_BUTTON_X -> Native.JOY_X
        KeyEvent.KEYCODE_BUTTON_Y -> Native.JOY_Y
        KeyEvent.KEYCODE_BUTTON_L1 -> Native.JOY_L
        KeyEvent.KEYCODE_BUTTON_R1 -> Native.JOY_R
        KeyEvent.KEYCODE_BUTTON_L2 -> Native.JOY_L2
        KeyEvent.KEYCODE_BUTTON_R2 -> Native.JOY_R2
        KeyEvent.KEYCODE_BUTTON_THUMBL -> Native.JOY_L3
        KeyEvent.KEYCODE_BUTTON_THUMBR -> Native.JOY_R3
        KeyEvent.KEYCODE_BUTTON_START -> Native.JOY_START
        else -> -1
    }

    /** Sticks y cruceta analógica (hat) → bits de dirección. */
    override fun onGenericMotionEvent(e: MotionEvent): Boolean {
        if (e.source and InputDevice.SOURCE_JOYSTICK != InputDevice.SOURCE_JOYSTICK || e.actionMasked != MotionEvent.ACTION_MOVE)
            return super.onGenericMotionEvent(e)
        val x = e.getAxisValue(MotionEvent.AXIS_X) + e.getAxisValue(MotionEvent.AXIS_HAT_X)
        val y = e.getAxisValue(MotionEvent.AXIS_Y) + e.getAxisValue(MotionEvent.AXIS_HAT_Y)
        var m = 0
        if (x < -0.5f) m = m or (1 shl Native.JOY_LEFT)
        if (x > 0.5f) m = m or (1 shl Native.JOY_RIGHT)
        if (y < -0.5f) m = m or (1 shl Native.JOY_UP)
        if (y > 0.5f) m = m or (1 shl Native.JOY_DOWN)
        Emulator.setJoy(Emulator.SRC_AXES, m)
        return true
    }

    // ---- Programas, estados, modelos y herramientas ----

    private fun openPicker() {
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_OPEN)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == REQ_OPEN && resultCode == RESULT_OK && uri != null) openLocalFile(Library.importUri(this, uri))
    }

    /** Permiso de acceso a los archivos, según la versión de Android. */
    fun requestFileAccess() {
        if (Build.VERSION.SDK_INT >= 30)
            startActivity(Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
        else requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQ_FILES)
    }

    /** Abre un programa o una cinta: lo copia a la biblioteca, lo hace actual y lo inserta en el núcleo. */
    fun openLocalFile(f: File) {
        val kind = Library.kindOf(f.name)
        if (kind == Library.Kind.ZIP) {
            val files = Library.extractZip(f)
            when (files.size) {
                0 -> toast("El archivo ${f.name} no contiene programas compatibles")
                1 -> openLocalFile(files[0])
                else -> ChooserDialog(this, "Elige un programa de ${f.name}", files.map { it.name }) { openLocalFile(files[it]) }.show()
            }
            return
        }
        if (kind == Library.Kind.UNKNOWN) { toast("Formato no compatible: ${f.name}"); return }
        val file = Library.importFile(f)
        Library.setCurrent(file, kind)
        val model = autoModel(kind, file.length())
        if (model >= 0) switchModel(model, Settings.autoLoad)
        else { Emulator.clearTyping(); insertCurrent(Settings.autoLoad) }
    }

    /** Con el cambio automático: un modelo del tipo del programa con RAM suficiente, o -1 si sirve el actual. */
    private fun autoModel(kind: Library.Kind, size: Long): Int {
        if (!Settings.autoModel || kind == Library.Kind.TAPE) return -1
        val fits = { m: Models.Model -> m.zx80 == (kind == Library.Kind.ZX80) && m.ram * 1024L >= size + 9 }
        val cur = Models.list.getOrNull(if (curModel >= 0) curModel else Settings.model)
        return if (cur != null && fits(cur)) -1 else Models.list.indexOfFirst(fits)
    }

    /** Inserta el programa actual en el núcleo y, con autoLoad, teclea LOAD "". */
    private fun insertCurrent(autoLoad: Boolean) {
        val path = Library.currentPath
        if (path.isEmpty()) return
        Emulator.post {
            val r = Native.insert(File(path).readBytes(), Library.ext(path))
            RemapStore.applyForCurrent()
            if (r == 0 && autoLoad) { Emulator.typeWait(25); typeLoad() }
            runOnUiThread { if (r != 0) toast("No se pudo abrir ${File(path).name}") else cassette.reloadBlocks() }
        }
    }

    fun switchModel(i: Int, autoLoad: Boolean = false) {
        Settings.setModel(i)
        curModel = i
        Emulator.clearTyping()
        Emulator.post { Settings.applyCoreOptions(); Native.boot() }
        insertCurrent(autoLoad)
    }

    private fun reset() { Emulator.clearTyping(); Emulator.post { Native.boot() } }

    /** En el hilo del emulador, LOAD "": J "" NEWLINE, o W "" NEWLINE en el ZX80 que está en marcha. */
    private fun typeLoad() {
        KeyMap.zx80 = Native.model() == Models.ZX80
        Emulator.typeText(if (KeyMap.zx80) "W\"\"\n" else "J\"\"\n")
    }

    fun pushOptions() {
        Emulator.post { Settings.applyCoreOptions() }
        cassette.refreshToggles()
        keyboard.invalidate()
        screen.invalidate()
    }

    fun saveSlot(s: Int) {
        val file = Library.stateFile(s)
        val thumb = Library.thumbFile(s)
        Emulator.post {
            file.writeBytes(Native.stateSave())
            Emulator.snapshotBitmap()?.let { b -> thumb.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            runOnUiThread { toast(if (s == 0) "Estado guardado (rápido)" else "Estado guardado en la ranura $s") }
        }
    }

    fun loadSlot(s: Int) {
        val file = Library.stateFile(s)
        if (!file.exists()) { toast(if (s == 0) "No hay estado rápido guardado" else "La ranura $s está vacía"); return }
        val data = file.readBytes()
        Emulator.clearTyping()
        Emulator.post {
            val r = Native.stateLoad(data)
            runOnUiThread { toast(if (r == 0) "Estado cargado" else "El estado guardado no es válido") }
        }
    }

    private fun screenshot() {
        val b = Emulator.snapshotBitmap() ?: return
        val f = File(Library.shotsDir, "captura_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".png")
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        toast("Captura guardada: ${f.name}")
    }

    /** ROM externa: el archivo elegido se copia a Library.systemDir con el nombre de la ROM. */
    private fun pickRom(name: String) {
        FileBrowserDialog(this) { f ->
            f.copyTo(File(Library.systemDir, name), overwrite = true)
            toast("ROM $name instalada: se usará al reiniciar")
        }.show()
    }

    companion object {
        private const val REQ_OPEN = 1
        private const val REQ_FILES = 2
    }
}
