/*
 * Shows a dialog that lists storage locations, then folders and files, so a program can be picked
 * with a remote or by touch. showRoots and showDir each clear the list, rebuild it through row,
 * and then move focus to the first row that row recorded. dir holds the folder on screen, or null
 * while the locations are shown; both the ".." row and the Left key use it to go up a level. A
 * chosen file goes to pickFile, which closes the dialog and either hands the file to onPick or
 * asks MainActivity to open it.
 */
package com.bridalin.sinclair

import android.graphics.Color
import android.os.Environment
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

/**
 * Explorador de archivos propio, manejable con mando a distancia o táctil,
 * como alternativa al selector de archivos de Android.
 * Navega por carpetas y elige archivos.
 */
class FileBrowserDialog(act: MainActivity,
                        /** Si es null: modo "Abrir" (se carga el programa elegido).
                         *  Si no es null: modo "Elegir archivo": el archivo elegido se entrega a esta función. */
                        private val onPick: ((File) -> Unit)? = null)
    : WinDialog(act, if (onPick == null) "Explorador de archivos" else "Elegir archivo", 640f) {
    private val pathText: TextView
    private val list: LinearLayout
    /**
     * Null means the locations view is shown, and onKeyUp reads this to decide whether Left goes
     * up a level.
     */
    private var dir: File? = null
    /**
     * The first row added since the last rebuild, which receives focus so a remote user lands
     * inside the list.
     */
    private var firstRow: View? = null

    /**
     * Builds one focusable, clickable row with an optional 20 dp icon and a one-line label,
     * appends it to list and returns it.
     */
    private fun row(text: String, icon: Ic?, onClick: () -> Unit): View {
        val r = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // TV layouts get 8 dp of vertical padding instead of 6.
            setPadding(dp(act, 6f), dp(act, if (W.tv) 8f else 6f), dp(act, 6f), dp(act, if (W.tv) 8f else 6f))
            isFocusable = true; isClickable = true
            background = hiliteBg(act, Color.WHITE, W.MENU_HI, W.ACCENT)
            setOnClickListener { onClick() }
        }
        if (icon != null) {
            val iv = IconView(act, icon)
            r.addView(iv, lp(dp(act, 20f), dp(act, 20f)).apply { rightMargin = dp(act, 8f) })
        }
        val lbl = winText(act, text, 14f)
        // Middle ellipsis keeps both the start of a long name and its end, such as the size
        // suffix, visible.
        lbl.maxLines = 1; lbl.ellipsize = TextUtils.TruncateAt.MIDDLE
        r.addView(lbl, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Only the first row after a reset is kept, so callers must clear firstRow before adding
        // rows.
        if (firstRow == null) firstRow = r
        list.addView(r, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return r
    }

    /** Lista de ubicaciones iniciales. */
    private fun roots(): List<Pair<String, File>> {
        val out = ArrayList<Pair<String, File>>()
        // Carpeta "Juegos" dentro de los archivos de la app; se crea si no existe.
        val appGames = File(act.getExternalFilesDir(null) ?: act.filesDir, "Juegos").apply { mkdirs() }
        // The volume scans that follow add nothing when listFiles returns null, for example for a
        // folder that cannot be read.
        out.add("Almacenamiento interno" to Environment.getExternalStorageDirectory())
        out.add("Descargas" to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
        // Volúmenes externos (USB, tarjeta): /storage/XXXX-XXXX, excluyendo emulated y self.
        File("/storage").listFiles()?.filter { it.isDirectory && it.name != "emulated" && it.name != "self" }
            ?.forEach { out.add("USB / tarjeta: ${it.name}" to it) }
        // Volúmenes montados en /mnt/media_rw.
        File("/mnt/media_rw").listFiles()?.filter { it.isDirectory }?.forEach { out.add("USB: ${it.name}" to it) }
        out.add("Carpeta de la app (Juegos)" to appGames)
        out.add("Programas ya abiertos" to Library.mediaDir)
        return out
    }

    private fun showRoots() {
        // Resetting dir to null tells onKeyUp that no folder is open.
        dir = null; list.removeAllViews(); firstRow = null
        pathText.text = "Elige una ubicación"
        roots().forEach { (label, f) -> row(label, Ic.OPEN) { showDir(f) } }
        firstRow?.requestFocus()
    }

    private fun showDir(d: File) {
        // Clearing firstRow before adding rows makes the ".." row the one that gets focus.
        dir = d; list.removeAllViews(); firstRow = null
        pathText.text = d.absolutePath
        val parent = d.parentFile
        row(".. (carpeta superior)", Ic.OPEN) {
            // Goes back to the locations instead of up when there is no parent, when the parent
            // cannot be read, or when the folder is /storage/emulated/0.
            if (parent != null && parent.canRead() && d.absolutePath != "/storage/emulated/0")
                showDir(parent) else showRoots()
        }
        // listFiles returns null when the folder cannot be listed, and that case is shown as a
        // message instead of rows.
        val files = d.listFiles()
        if (files == null) {
            list.addView(winText(act, "No se puede leer esta carpeta. Pulsa «Permitir acceso…» para conceder el permiso de archivos, o usa Archivo > Abrir….", 13f, W.GRAY_TEXT).apply { setPadding(dp(act, 8f), dp(act, 8f), dp(act, 8f), dp(act, 8f)) })
        } else {
            // Folders whose names start with a dot are left out, and sorting ignores case, so "b"
            // comes before "C".
            val dirs = files.filter { it.isDirectory && !it.name.startsWith(".") }.sortedBy { it.name.lowercase() }
            // En modo "Abrir" (onPick == null) solo se listan archivos compatibles; en modo "Elegir archivo" se listan todos.
            val plainFiles = files.filter { it.isFile && (onPick != null || Library.ext(it.name) in Library.allExt) }.sortedBy { it.name.lowercase() }
            dirs.forEach { f -> row(f.name, Ic.OPEN) { showDir(f) } }
            // Size is whole kilobytes by integer division, with a minimum of 1: 500 bytes shows 1
            // KB and 5000 bytes shows 4 KB.
            plainFiles.forEach { f -> val label = "${f.name}   (${(f.length() / 1024).coerceAtLeast(1)} KB)"; row(label, iconFor(f)) { pickFile(f) } }
            if (dirs.isEmpty() && plainFiles.isEmpty())
                list.addView(winText(act, "(carpeta vacía o sin archivos compatibles)", 13f, W.GRAY_TEXT).apply { setPadding(dp(act, 8f), dp(act, 8f), dp(act, 8f), dp(act, 8f)) })
            // Only a folder that could be listed is remembered for the next time the dialog opens.
            Settings.lastDir = d.absolutePath
        }
        firstRow?.requestFocus()
    }

    /**
     * Picks a row icon from the kind Library reports for the file name; any kind not named here
     * gets SAVE.
     */
    private fun iconFor(f: File): Ic = when (Library.kindOf(f.name)) {
        Library.Kind.PROGRAM, Library.Kind.ZX80 -> Ic.LIST
        Library.Kind.TAPE -> Ic.TAPE
        else -> Ic.SAVE
    }

    private fun pickFile(f: File) {
        // The dialog is closed before the file is handed on.
        dismiss()
        // Modo selector: entrega el archivo al invocador. Modo normal: se carga como un programa.
        if (onPick != null) onPick.invoke(f) else act.openLocalFile(f)
    }

    init {
        // Start ellipsis keeps the deepest part of a long path visible.
        pathText = winText(act, "", 13f, W.GRAY_TEXT).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.START }
        list = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; background = rect(Color.WHITE, W.FRAME, dp(act, 1f)) }
        body.addView(pathText, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(act, 6f) })
        body.addView(list, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addButton("Inicio", false, false) { showRoots() }
        addButton("Permitir acceso…", false, false) { act.requestFileAccess() }
        addButton("Cancelar") { }
        // Abrir en la última carpeta usada si ya se ha navegado.
        val last = File(Settings.lastDir)
        // Falls back to the locations when no folder was saved or the saved one is no longer a
        // readable directory.
        if (Settings.lastDir.isNotEmpty() && last.isDirectory && last.canRead()) showDir(last) else showRoots()
    }

    /**
     * Returns the first row of whichever view init built last.
     */
    override fun initialFocus(): View? = firstRow
    /** Izquierda dentro de una carpeta sube un nivel. */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Handled only while a folder is shown and focus is inside the list; otherwise the key
        // goes to WinDialog's handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && dir != null && list.findFocus() != null) {
            val parent = dir?.parentFile
            // Unlike the ".." row, this goes up from /storage/emulated/0 too, as long as that
            // folder's parent is readable.
            if (parent != null && parent.canRead()) showDir(parent) else showRoots()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
