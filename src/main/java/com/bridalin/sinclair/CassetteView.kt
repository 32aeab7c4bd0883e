/*
 * Builds a vertical cassette-recorder panel in which toggle buttons flip Settings flags and
 * transport buttons hand Native tape calls to Emulator.post. The block index comes from
 * reloadBlocks: it reads a text listing through Native.tapeBlocks inside Emulator.post, parses it
 * into label and subtitle pairs, and returns them to the view with View.post so that rebuildList
 * can turn them into clickable rows. The caller feeds update an Emulator.Status snapshot, and
 * update refreshes the title, status text, counter and block label, reloads the index when the
 * block count changes, and moves the highlight. The fields blocks, rows and lastBlock must stay in
 * step, and only rebuildList and highlight change them together.
 */
package com.bridalin.sinclair

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Cassette recorder window: caption bar, icon toggle toolbar, block index,
 * transport buttons and a status bar. Icons are drawn by IconView.
 */
class CassetteView(ctx: Context, private val host: Host) : LinearLayout(ctx) {
    /**
     * Callbacks for actions the view does not perform itself: closing the window, choosing a tape
     * file and showing short messages.
     */
    interface Host {
        fun closeCassette()
        fun openTape()
        fun toast(msg: String)
    }

    /**
     * Holds one row per entry of blocks, in the same order, so highlight can use a block number
     * directly as an index.
     */
    private val rows = ArrayList<View>()
    /**
     * Each pair is a block label and its subtitle, and the subtitle is empty when the native line
     * had no tab.
     */
    private var blocks: List<Pair<String, String>> = emptyList()
    /**
     * The value -2 means no highlight has been applied yet; rebuildList clamps it to -1, so no row
     * is marked until update supplies a real block.
     */
    private var lastBlock = -2
    private val list = LinearLayout(ctx).apply { orientation = VERTICAL }
    private val scroll = ScrollView(ctx)
    /**
     * Assigned to the play button while the transport row is built, so reading it before init
     * finishes throws.
     */
    lateinit var firstFocusable: View
        private set

    // toggle tool buttons (active -> wash via IconView)
    private var icFast = IconView(ctx, Ic.BOLT)
    private var icAuto = IconView(ctx, Ic.AUTOLOAD)
    private var icSound = IconView(ctx, Ic.SPEAKER)
    private var icDetail = IconView(ctx, Ic.LIST)

    /**
     * These are nullable because they are only assigned inside the toolbar's apply block;
     * refreshToggles reaches them with safe calls.
     */
    private var btnFast: FrameLayout? = null
    private var btnAuto: FrameLayout? = null
    private var btnSound: FrameLayout? = null
    private var btnDetail: FrameLayout? = null
    /**
     * Chooses between the combined "label: subtitle" rows and the short rows, and it starts in
     * detailed mode.
     */
    private var detailed = true

    private val status = winText(ctx, "Sin cinta", 13f)
    /**
     * Shows the tape seconds modulo 1000, zero-padded to three digits.
     */
    private val counter = winText(ctx, "000", 15f, 0xFFE0E0E0.toInt(), true)
    private val blockInfo = winText(ctx, "", 13f)
    private val tapeIcon = IconView(ctx, Ic.TAPE)
    private val icPlay = IconView(ctx, Ic.PLAY)
    private lateinit var title: TextView

    /** One icon toolbar button with tooltip; long press shows the tip as a toast. */
    private fun toolButton(icon: IconView, tip: String, onClick: () -> Unit): FrameLayout {
        val f = FrameLayout(context)
        f.isFocusable = true
        f.isClickable = true
        f.contentDescription = tip
        // Tooltips need API 26; on older devices the long-press toast below is the only way to see
        // the tip.
        if (Build.VERSION.SDK_INT >= 26) f.tooltipText = tip
        f.background = hiliteBg(f.context, 0, W.BAR_HI, W.BAR_HI_BORDER)
        f.addView(icon, FrameLayout.LayoutParams(f.dp(22f), f.dp(22f), Gravity.CENTER))
        f.setOnClickListener { onClick() }
        // Returning true consumes the long press, so it does not also fire the click.
        f.setOnLongClickListener {
            host.toast(tip); true
        }
        return f
    }

    /** Caption-bar button, 13 sp like every other window caption. */
    private fun captionButton(t: String, onClick: () -> Unit): TextView {
        return winText(context, t, 13f).apply {
            gravity = Gravity.CENTER
            isFocusable = true; isClickable = true
            background = hiliteBg(context, 0, W.CLOSE_RED, W.CLOSE_RED)
            setOnClickListener { onClick() }
        }
    }

    init {
        orientation = VERTICAL
        background = rect(W.FACE, W.FRAME, dp(1f))

        // caption: title (tape filename) and close button
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(W.WHITE)
            setPadding(dp(8f), 0, 0, 0)
            // Middle ellipsis keeps both the start and the extension of a long tape filename
            // visible.
            title = winText(context, "Grabadora de cintas", 13f).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE }
            addView(title, lp(0, WRAP, 1f))
            addView(captionButton("✕") { host.closeCassette() }, lp(dp(36f), dp(26f)))
        }, lp(MATCH, dp(26f)))
        addView(View(context).apply { setBackgroundColor(W.LINE) }, lp(MATCH, dp(1f)))

        // icon toolbar: all toggles together, right-aligned
        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL; gravity = Gravity.END or Gravity.CENTER_VERTICAL
                setPadding(dp(4f), dp(3f), dp(4f), dp(3f))
                // Each tape toggle flips its Settings flag and then calls pushTapeOptions, which
                // redraws the toggles but forwards only the fastload option to Native.
                btnFast = toolButton(icFast, "Carga rápida") {
                    Settings.fastLoad = !Settings.fastLoad; pushTapeOptions()
                    host.toast(if (Settings.fastLoad) "Carga rápida activada" else "Carga rápida desactivada")
                }
                btnAuto = toolButton(icAuto, "Autocarga") {
                    Settings.autoLoad = !Settings.autoLoad; pushTapeOptions()
                    host.toast(if (Settings.autoLoad) "Autocarga activada" else "Autocarga desactivada")
                }
                btnSound = toolButton(icSound, "Sonido de carga") {
                    Settings.loadSound = !Settings.loadSound; pushTapeOptions()
                    host.toast(if (Settings.loadSound) "Sonido de carga activado" else "Sonido de carga desactivado")
                }
                // This toggle is local to the view; it rebuilds the index text without touching
                // the emulator.
                btnDetail = toolButton(icDetail, "Índice detallado") { detailed = !detailed; rebuildList() }
                // All four buttons were assigned just above, so the !! cannot fail here.
                for (b in listOf(btnFast, btnAuto, btnSound, btnDetail)) {
                    val p = lp(dp(if (W.tv) 40f else 34f), dp(if (W.tv) 36f else 30f))
                    p.leftMargin = dp(3f)
                    addView(b!!, p)
                }
            },
            lp(MATCH, WRAP)
        )

        // block index: header + a frame that fills the window
        addView(LinearLayout(context).apply {
            orientation = VERTICAL; background = rect(W.WHITE, W.FRAME, dp(1f))
            addView(winText(context, "  Contenido de la cinta", 13f).apply {
                setBackgroundColor(0xFFE8E8E8.toInt()); setPadding(dp(4f), dp(3f), 0, dp(3f))
            }, lp(MATCH, WRAP))
            scroll.addView(list)
            // Zero height with weight 1 lets the index take all vertical space left by the other
            // bars.
            addView(scroll, lp(MATCH, 0, 1f))
        }, lp(MATCH, 0, 1f).apply { leftMargin = dp(6f); rightMargin = dp(6f) })

        // transport: icon buttons (record only shows a notice)
        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER
                setPadding(dp(4f), dp(6f), dp(4f), dp(4f))
                val recBtn = toolButton(IconView(context, Ic.REC), "Grabar (no disponible)") {
                    host.toast("La grabación de cinta no está disponible en esta versión")
                }
                val playBtn = toolButton(icPlay, "Reproducir") { Emulator.post { Native.tapePlay() } }
                for (b in listOf(
                    recBtn, playBtn,
                    toolButton(IconView(context, Ic.PAUSE), "Pausa") {
                        // Pause acts as a toggle: it stops a playing tape and otherwise starts
                        // playback.
                        Emulator.post { if (Native.tapePlaying()) Native.tapeStop() else Native.tapePlay() }
                    },
                    toolButton(IconView(context, Ic.STOP), "Detener") { Emulator.post { Native.tapeStop() } },
                    toolButton(IconView(context, Ic.REW), "Rebobinar") {
                        Emulator.post { Native.tapeStop(); Native.tapeRewind() }
                        // Runs straight away, outside the posted block, so the counter resets
                        // before the native rewind runs.
                        Emulator.resetTapeCounter()
                    },
                    toolButton(IconView(context, Ic.FFWD), "Avanzar al bloque siguiente") {
                        Emulator.post {
                            val cur = Native.tapeCurrentBlock(); val total = Native.tapeBlockCount()
                            // The block number is clamped to the last block: with cur 4 and total
                            // 5 it selects min(5, 4) = 4, and with no blocks nothing happens.
                            if (total > 0) Native.tapeSelectBlock(minOf(cur + 1, total - 1))
                        }
                    },
                    toolButton(IconView(context, Ic.EJECT), "Expulsar / insertar cinta") {
                        Emulator.post {
                            // Presence is read inside the posted block; View.post then carries the
                            // captured value back to the UI thread, where an eject clears the tape
                            // name and an empty deck asks the host to open a tape.
                            val present = Native.tapePresent()
                            if (present) Native.tapeEject()
                            this@CassetteView.post {
                                if (present) { Library.tapeName = ""; host.toast("Cinta expulsada") } else host.openTape()
                            }
                        }
                    }
                )) {
                    // Zero width with equal weights gives each of the seven transport buttons the
                    // same share of the row.
                    val p = lp(0, dp(if (W.tv) 38f else 34f), 1f); p.leftMargin = dp(2f); p.rightMargin = dp(2f)
                    addView(b, p)
                }
                this@CassetteView.firstFocusable = playBtn
            },
            lp(MATCH, WRAP)
        )

        // status bar (classic window status bar look)
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(6f), dp(3f), dp(6f), dp(3f))
            background = rect(W.FACE, W.LINE, dp(1f))
            addView(tapeIcon, lp(dp(20f), dp(18f)))
            addView(status, lp(0, WRAP, 1f).apply { leftMargin = dp(6f) })
            counter.setBackgroundColor(0xFF202020.toInt())
            counter.setPadding(dp(5f), dp(1f), dp(5f), dp(1f))
            counter.typeface = Typeface.MONOSPACE
            addView(counter, lp(WRAP, WRAP).apply { rightMargin = dp(8f) })
            addView(blockInfo, lp(WRAP, WRAP))
        }, lp(MATCH, WRAP))

        refreshToggles()
    }

    private fun pushTapeOptions() {
        refreshToggles()
        Emulator.post { Native.setOption("fastload", if (Settings.fastLoad) "1" else "0") }
    }

    /**
     * Mirrors Settings and the detailed flag into each icon's active wash and each button's
     * selected state; it is public, so changes made elsewhere can be shown.
     */
    fun refreshToggles() {
        icFast.active = Settings.fastLoad; btnFast?.isSelected = Settings.fastLoad
        icAuto.active = Settings.autoLoad; btnAuto?.isSelected = Settings.autoLoad
        icSound.active = Settings.loadSound; btnSound?.isSelected = Settings.loadSound
        icDetail.active = detailed; btnDetail?.isSelected = detailed
    }

    fun reloadBlocks() {
        Emulator.post {
            // Lines are split on newlines, empty ones are dropped, and each is split on tabs:
            // "Standard Speed Data\tProgram: DEMO" becomes ("Standard Speed Data", "Program:
            // DEMO"), and fields after the second are ignored.
            val raw = Native.tapeBlocks().split('\n').filter { it.isNotEmpty() }.map {
                val f = it.split('\t')
                f[0] to (if (f.size > 1) f[1] else "")
            }
            // Swaps the list on the view thread and resets lastBlock so the old highlight does not
            // carry over to the new tape.
            post { blocks = raw; lastBlock = -2; rebuildList() }
        }
    }

    private fun rebuildList() {
        list.removeAllViews()
        rows.clear()
        // The placeholder row is not added to rows, so highlight finds nothing to mark.
        if (blocks.isEmpty()) {
            list.addView(winText(context, "  (sin cinta insertada)", 13f, W.GRAY_TEXT).apply {
                setPadding(dp(6f), dp(6f), 0, dp(6f))
            })
        }
        for ((i, raw) in blocks.withIndex()) {
            val block = raw.first; val sub = raw.second
            // In short mode a subtitle is shown alone only for the four header kinds: ("Standard
            // Speed Data", "Program: DEMO") gives "Program: DEMO", which translateBlock turns into
            // "Programa: DEMO"; any other subtitle falls back to the label.
            val line = when {
                detailed && sub.isNotEmpty() -> "$block: $sub"
                sub.startsWith("Program") || sub.startsWith("Bytes") ||
                    sub.startsWith("Number") || sub.startsWith("Character") -> sub
                else -> block
            }
            val row = winText(context, translateBlock(line), 13f).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                setPadding(dp(6f), dp(if (W.tv) 6f else 4f), dp(4f), dp(if (W.tv) 6f else 4f))
                isFocusable = true; isClickable = true
                // The loop index i is captured, so each row selects its own block.
                setOnClickListener { Emulator.post { Native.tapeSelectBlock(i) } }
            }
            rows.add(row)
            list.addView(row, lp(MATCH, WRAP))
        }
        // force repaints the freshly built rows even when the block number has not changed.
        highlight(lastBlock.coerceAtLeast(-1), force = true)
        refreshToggles()
    }

    private fun translateBlock(s: String): String {
        // These are plain substring replacements applied in order, so a phrase such as "Pause" is
        // replaced wherever it appears in the line.
        return s
            .replace("Standard Speed Data", "Bloque de datos normal")
            .replace("Turbo Speed Data", "Bloque de datos turbo")
            .replace("Pure Tone", "Tono puro")
            .replace("Pulse Sequence", "Secuencia de pulsos")
            .replace("Pure Data", "Datos puros")
            .replace("Pause", "Pausa")
            .replace("Group Start", "Inicio de grupo")
            .replace("Group End", "Fin de grupo")
            .replace("Text Description", "Descripción")
            .replace("Archive Info", "Información del archivo")
            .replace("Program:", "Programa:")
            .replace("Bytes:", "Bytes:")
            .replace(" bytes", " bytes")
            .replace("Number array:", "Matriz numérica:")
            .replace("Character array:", "Matriz de caracteres:")
    }

    /** Marks the current block row and scrolls it into view unless the list has focus. */
    private fun highlight(block: Int, force: Boolean = false) {
        // update calls this on every status, so an unchanged block skips the repaint unless force
        // is set.
        if (block == lastBlock && !force) return
        lastBlock = block
        for ((i, view) in rows.withIndex()) {
            val sel = i == block
            view.background = hiliteBg(
                context,
                if (sel) W.LIST_SEL else 0, if (sel) 0xFF3A96DD.toInt() else W.BAR_HI,
                if (sel) W.ACCENT else W.BAR_HI_BORDER
            )
            (view as TextView).setTextColor(if (sel) W.WHITE else W.TEXT)
        }
        val target = rows.getOrNull(block)
        // Posted so that the row has been laid out and its top is valid; the scroll is skipped
        // while the list has focus, so it does not fight D-pad movement.
        if (target != null) scroll.post {
            if (!scroll.hasFocus())
                // The row is kept a third of the viewport below the top: a top of 600 with a
                // height of 300 scrolls to 500, and a top of 50 clamps to 0.
                scroll.smoothScrollTo(0, maxOf(0, target.top - scroll.height / 3))
        }
    }

    fun update(s: Emulator.Status) {
        // The tape name appears only when it is non-empty and a tape is present.
        title.text = if (Library.tapeName.isNotEmpty() && s.tapePresent) "${Library.tapeName} - Grabadora de cintas" else "Grabadora de cintas"
        status.text = when {
            !s.tapePresent -> "Sin cinta"
            s.tapePlaying && s.fastLoading -> "Cargando (rápido)"
            s.tapePlaying -> "Reproduciendo"
            else -> "Detenida"
        }
        icPlay.active = s.tapePlaying
        // For example, 1234 seconds shows as "234".
        counter.text = "%03d".format(s.tapeSeconds % 1000)
        // Converts the zero-based block number to one-based and clamps it into 1..blocks, so block
        // -1 with 5 blocks reads "Bloque 1 / 5".
        blockInfo.text = if (s.tapePresent && s.blocks > 0) "Bloque " + (s.block + 1).coerceIn(1, s.blocks) + " / " + s.blocks else ""
        // Only the block counts are compared to decide whether to fetch the listing again.
        if (s.tapePresent && s.blocks != blocks.size) reloadBlocks()
        // After an eject the list is cleared locally, without a native fetch.
        if (!s.tapePresent && blocks.isNotEmpty()) { blocks = emptyList(); rebuildList() }
        // This call is not forced, so repeated statuses with the same block cost nothing.
        highlight(s.block)
    }
}
