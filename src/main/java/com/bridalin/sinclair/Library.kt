/*
 * Keeps imported media, per-game save-state folders and the recent and favourite lists in the
 * app's own storage. init must run first: it creates the media, states, system and screenshot
 * folders held in the lateinit fields, and every path method depends on them. Media arrive through
 * importUri, importFile or extractZip, and kindOf classifies them by extension. setCurrent records
 * the chosen one and pushes it onto the recents. gameKey, derived from the current name, selects
 * the folder used for state slots and their thumbnails. Recents and favourites live in Settings as
 * newline-joined absolute paths, re-read on every call.
 */
package com.bridalin.sinclair

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/** Almacén de medios, estados y listas de recientes y favoritos. */
object Library {
    enum class Kind { NONE, PROGRAM, ZX80, TAPE, ZIP, UNKNOWN }
    val zx81Ext = setOf("p", "81"); val zx80Ext = setOf("o", "80")
    val tapeExt = setOf("tzx", "t81")
    /**
     * Union of all recognised extensions, with "zip" added to the three program and tape sets.
     */
    val allExt = zx81Ext + zx80Ext + tapeExt + setOf("zip")

    /**
     * These folders are assigned only in init; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mediaDir: File; private set
    lateinit var statesDir: File; private set
    lateinit var systemDir: File; private set
    lateinit var shotsDir: File; private set

    /** Medio actual. */
    var currentPath = ""; private set
    var currentName = ""; private set
    var currentKind = Kind.NONE; private set
    /** Cinta insertada (cassette). */
    var tapeName = ""

    fun init(ctx: Context) {
        mediaDir = File(ctx.filesDir, "media").apply { mkdirs() }
        statesDir = File(ctx.filesDir, "states").apply { mkdirs() }
        systemDir = File(ctx.filesDir, "system").apply { mkdirs() }
        // Screenshots go to app-specific external storage when getExternalFilesDir returns a
        // folder, otherwise to internal filesDir.
        shotsDir = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "Capturas").apply { mkdirs() }
    }

    /**
     * Returns the lowercased text after the last dot, so "GAME.P" gives "p"; a name with no dot
     * gives "", which kindOf maps to UNKNOWN.
     */
    fun ext(name: String) = name.substringAfterLast('.', "").lowercase()

    fun kindOf(name: String): Kind = when (ext(name)) {
        in zx81Ext -> Kind.PROGRAM
        in zx80Ext -> Kind.ZX80
        in tapeExt -> Kind.TAPE
        "zip" -> Kind.ZIP
        else -> Kind.UNKNOWN
    }

    /**
     * Whatever the kind, this also sets tapeName to the same file name and moves the file to the
     * head of the recents.
     */
    fun setCurrent(file: File, kind: Kind) {
        currentPath = file.absolutePath; currentName = file.name; currentKind = kind
        tapeName = file.name
        addRecent(file)
    }

    fun clearCurrent() { currentPath = ""; currentName = ""; currentKind = Kind.NONE; tapeName = "" }

    /** Nombre "seguro" para las carpetas de partidas. */
    val gameKey: String
        get() = if (currentName.isEmpty()) "_sin_programa"
        else sanitize(currentName.substringBeforeLast('.'))

    /**
     * Replaces backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
     * control characters with "_", then keeps at most 80 characters, so "a/b:c.p" becomes
     * "a_b_c.p"; a result with no characters becomes "archivo".
     */
    fun sanitize(s: String) = s.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), "_").take(80).ifEmpty { "archivo" }

    /** Copia un medio (de URI o de archivo) al almacén interno. Devuelve el archivo. */
    fun importUri(ctx: Context, uri: Uri): File {
        val name = sanitize(displayName(ctx, uri))
        // An existing file of the same sanitised name in mediaDir is replaced, because
        // outputStream truncates it.
        val dest = File(mediaDir, name)
        ctx.contentResolver.openInputStream(uri)!!.use { inp ->
            dest.outputStream().use { inp.copyTo(it) }
        }
        return dest
    }

    fun displayName(ctx: Context, uri: Uri): String {
        try {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME),
                null, null, null)?.use {
                // This return leaves displayName itself, and use still closes the cursor. A
                // missing row, a null name or any query exception falls through to the URI's last
                // path segment, and then to "archivo".
                if (it.moveToFirst()) it.getString(0)?.let { name -> return name }
            }
        } catch (_: Exception) {}
        return uri.lastPathSegment?.substringAfterLast('/') ?: "archivo"
    }

    fun importFile(src: File): File {
        // Files already under mediaDir, including zip extraction folders, are returned as they
        // are, since copying a file onto itself would truncate it before reading.
        if (src.absolutePath.startsWith(mediaDir.absolutePath)) return src
        val dest = File(mediaDir, sanitize(src.name))
        src.inputStream().use { inp -> dest.outputStream().use { inp.copyTo(it) } }
        return dest
    }

    /** Extrae del .zip los medios reconocidos a una carpeta propia;
     *  devuelve los archivos ordenados por nombre. */
    fun extractZip(zip: File): List<File> {
        // For example, "games.zip" extracts into media/games_zip.
        val outDir = File(mediaDir, sanitize(zip.nameWithoutExtension) + "_zip").apply { mkdirs() }
        val result = mutableListOf<File>()
        java.util.zip.ZipInputStream(zip.inputStream().buffered()).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    // Folder paths inside the archive are dropped, so every kept entry lands
                    // directly in outDir.
                    val plain = entry.name.substringAfterLast('/')
                    // Nested zips and files with unrecognised extensions are skipped.
                    if (kindOf(plain) != Kind.UNKNOWN && kindOf(plain) != Kind.ZIP) {
                        val dest = File(outDir, sanitize(plain))
                        // ZipInputStream reads only the current entry's data, so copyTo stops at
                        // the entry's end.
                        dest.outputStream().use { zin.copyTo(it) }
                        result += dest
                    }
                }
                entry = zin.nextEntry
            }
        }
        return result.sortedBy { it.name.lowercase() }
    }

    // ---- Recientes y favoritos (rutas, una por línea) ----
    fun recents(): List<File> =
        Settings.getString("recents", "").split('\n').filter { it.isNotBlank() }
            .map { File(it) }.filter { it.exists() }
    /**
     * Deduplicates and moves the path to the front, keeping the 10 newest; recents() also drops
     * paths that no longer exist.
     */
    private fun addRecent(f: File) {
        val list = recents().map { it.absolutePath }.toMutableList()
        list.remove(f.absolutePath); list.add(0, f.absolutePath)
        Settings.put("recents", list.take(10).joinToString("\n"))
    }
    fun favourites(): List<File> =
        Settings.getString("favs", "").split('\n').filter { it.isNotBlank() }
            .map { File(it) }.filter { it.exists() }
    /**
     * Returns false without saving when the path is already listed; otherwise appends it at the
     * end.
     */
    fun addFavourite(path: String): Boolean {
        val list = favourites().map { it.absolutePath }.toMutableList()
        if (path in list) return false
        list.add(path); Settings.put("favs", list.joinToString("\n")); return true
    }
    fun removeFavourite(path: String) {
        val list = favourites().map { it.absolutePath }.filter { it != path }
        Settings.put("favs", list.joinToString("\n"))
    }
    /**
     * For example, with [a,b,c], moving c by -1 gives i=2 and target 1, so the list becomes
     * [a,c,b]; an unknown path or an out-of-range target leaves it unchanged.
     */
    fun moveFavourite(path: String, delta: Int) {
        val list = favourites().map { it.absolutePath }.toMutableList()
        val i = list.indexOf(path)
        if (i >= 0 && i + delta in list.indices) {
            list.removeAt(i); list.add(i + delta, path)
            Settings.put("favs", list.joinToString("\n"))
        }
    }

    // ---- Estados: carpeta por juego + archivos slotN ----
    fun stateDir(key: String = gameKey) = File(statesDir, key).apply { mkdirs() }
    /**
     * Slot 3 maps to states/<gameKey>/slot3, with its thumbnail slot3.png beside it.
     */
    fun stateFile(slot: Int, key: String = gameKey) = File(stateDir(key), "slot$slot" + "")
    fun thumbFile(slot: Int, key: String = gameKey) = File(stateDir(key), "slot$slot.png")
    /**
     * Uses the current gameKey and yields null when the thumbnail file does not exist.
     */
    fun thumb(slot: Int): Bitmap? =
        thumbFile(slot).takeIf { it.exists() }?.let { android.graphics.BitmapFactory.decodeFile(it.absolutePath) }

    /** Nombres de las ROMs externas. */
    val externalRomNames: List<String> get() = Models.externalRomNames
}
