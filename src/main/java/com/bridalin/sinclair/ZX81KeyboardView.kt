/*
 * Shows a ZX80 or ZX81 keyboard on screen as a 4 by 10 grid of key caps and sends each press and
 * release to Emulator by key id. onSizeChanged computes keyRects for the current size, and both
 * onDraw and hit read those rectangles. rows() picks the layout table from KeyMap.zx80 on every
 * call, so drawing and input follow the current mode. Touch pointers are tracked in pressedBy and
 * the D-pad press in dpadDown, and isDown merges both for highlighting. A sticky SHIFT stays held
 * in the emulator until the next other key is released.
 */
package com.bridalin.sinclair

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

/**
 * Teclado del ZX81 en pantalla: 4 filas escalonadas con el colorido
 * característico (cada letra tiene sus keywords de encima y de debajo).
 * Pulsa muchas teclas a la vez (multitouch) y además navegable con el mando de
 * Android TV. Cada tecla pulsa su posición física (SHIFT, letras, números y
 * punto), y el teclado sigue en caliente el modo ZX80/ZX81.
 */
class ZX81KeyboardView(ctx: Context, private val onClose: () -> Unit) : View(ctx) {

    /**
     * A color of 0 means drawKey paints no band; every key built in this class keeps that default.
     */
    private class KeyCap(
        val main: String,        // texto de la tapa (varias líneas separadas por '\n')
        val id: Int,             // id de la tecla en el emulador
        val kw: String = "",     // keyword de debajo
        val sym: String = "",    // símbolo de shift
        val above: String = "",  // palabra de encima de la tecla
        val color: Int = 0,      // banda de color (0 = ninguna)
    )

    // La misma tecla SHIFT se comparte entre ZX80 y ZX81.
    private val shiftKey = KeyCap("SHIFT", KeyMap.SHIFT)

    // ZX81: cada tecla es una posición real del teclado, con su keyword,
    // su símbolo de shift y la palabra de encima.
    private val rows81 = arrayOf(
        arrayOf(createKey("1", "", "", "EDIT"), createKey("2", "", "", "AND"), createKey("3", "", "", "THEN"), createKey("4", "", "", "TO"), createKey("5", "", "", "←"), createKey("6", "", "", "↓"), createKey("7", "", "", "↑"), createKey("8", "", "", "→"), createKey("9", "", "", "GRAPHICS"), createKey("0", "", "", "RUBOUT")),
        arrayOf(createKey("Q", "PLOT", "\"", "SIN"), createKey("W", "UNPLOT", "OR", "COS"), createKey("E", "REM", "STEP", "TAN"), createKey("R", "RUN", "<=", "INT"), createKey("T", "RAND", "<>", "RND"), createKey("Y", "RETURN", ">=", "STR$"), createKey("U", "IF", "$", "CHR$"), createKey("I", "INPUT", "(", "CODE"), createKey("O", "POKE", ")", "PEEK"), createKey("P", "PRINT", "\"", "TAB")),
        arrayOf(createKey("A", "NEW", "STOP", "ARCSIN"), createKey("S", "SAVE", "LPRINT", "ARCCOS"), createKey("D", "DIM", "SLOW", "ARCTAN"), createKey("F", "FOR", "FAST", "SGN"), createKey("G", "GOTO", "LLIST", "ABS"), createKey("H", "GOSUB", "**", "SQR"), createKey("J", "LOAD", "-", "VAL"), createKey("K", "LIST", "+", "LEN"), createKey("L", "LET", "=", "USR"), KeyCap("NEW\nLINE", KeyMap.ENTER)),
        arrayOf(shiftKey, createKey("Z", "COPY", ":", "LN"), createKey("X", "CLEAR", ";", "EXP"), createKey("C", "CONT", "?", "AT"), createKey("V", "CLS", "/", "-"), createKey("B", "SCROLL", "*", "INKEY$"), createKey("N", "NEXT", "<", "NOT"), createKey("M", "PAUSE", ">", "PI"), createKey(".", "", ",", ""), KeyCap("SPACE", KeyMap.SPACE, "", "£")),
    )

    // ZX80: 40 teclas, 4 filas.
    private val rows80 = arrayOf(
        arrayOf(createKey("1", "", "NOT", ""), createKey("2", "", "AND", ""), createKey("3", "", "THEN", ""), createKey("4", "", "TO", ""), createKey("5", "", "", "←"), createKey("6", "", "", "↓"), createKey("7", "", "", "↑"), createKey("8", "", "", "→"), createKey("9"), createKey("0", "", "", "RUBOUT")),
        arrayOf(createKey("Q", "NEW"), createKey("W", "LOAD"), createKey("E", "SAVE"), createKey("R", "RUN"), createKey("T", "CONTINUE"), createKey("Y", "REM", "\""), createKey("U", "IF", "$"), createKey("I", "INPUT", "("), createKey("O", "PRINT", ")"), createKey("P", "", "*")),
        arrayOf(createKey("A", "LIST"), createKey("S", "STOP"), createKey("D", "DIM"), createKey("F", "FOR"), createKey("G", "GO TO"), createKey("H", "POKE", "**"), createKey("J", "RANDOMISE", "-"), createKey("K", "LET", "+"), createKey("L", "", "="), KeyCap("NEW\nLINE", KeyMap.ENTER)),
        arrayOf(shiftKey, createKey("Z", "", ":"), createKey("X", "CLEAR", ";"), createKey("C", "CLS", "?"), createKey("V", "GO SUB", "/"), createKey("B", "RETURN", "OR"), createKey("N", "NEXT", "<"), createKey("M", "", ">"), createKey(".", "", ","), KeyCap("SPACE", KeyMap.SPACE)),
    )

    /**
     * Arguments are positional: createKey("Q", "PLOT", "\"", "SIN") puts PLOT below the letter,
     * the quote in red at the top right, and SIN in green above the cap. c must not be empty,
     * because c[0] is read.
     */
    private fun createKey(c: String, kw: String = "", sym: String = "", above: String = ""): KeyCap {
        // The key id comes from the first character of the label. "." is forced to KeyMap.DOT
        // whatever KeyMap.idOf returns for it.
        val id = KeyMap.idOf(c[0])
        return KeyCap(c, if (c == ".") KeyMap.DOT else id, kw, sym, above)
    }

    /**
     * Both tables place the same label at each (row, col). So a key pressed in one mode releases
     * the same id if the mode changes while it is held.
     */
    private fun rows() = if (KeyMap.zx80) rows80 else rows81

    /**
     * Shifts row r right by stagger[r] * ku * 0.5; for example, row 2 moves 0.2 of a key unit.
     */
    private val stagger = floatArrayOf(0.00f, 0.25f, 0.40f, 0.00f)

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * One rectangle per grid cell, indexed like the rows tables; onSizeChanged fills them.
     */
    private val keyRects = Array(4) { Array(10) { RectF() } }
    /**
     * Each pointer holds at most one key; lifting that pointer sends keyUp for it.
     */
    private val pressedBy = HashMap<Int, Pair<Int, Int>>()   // pointer -> (fila, col)
    private var dpadDown: Pair<Int, Int>? = null              // tecla del D-pad pulsada
    /**
     * Becomes true only through press when Settings.stickyShift is on; while it is true, the
     * emulator's SHIFT stays down.
     */
    private var shiftLatched = false
    /**
     * The D-pad cursor starts on row 1, column 0, which is the Q key.
     */
    private var curR = 1
    private var curC = 0
    private var lastZx80 = KeyMap.zx80

    init {
        isFocusable = true
        isFocusableInTouchMode = false   // solo capta el foco con el D-pad, no al tocar
        contentDescription = "Teclado virtual del ZX81"
    }

    private fun dp(v: Float): Float = context.dpf(v)
    /**
     * The header is taller on TV so the title stays readable from a distance.
     */
    private fun headerH(): Float = dp(if (W.tv) 20f else 16f)

    override fun onMeasure(w: Int, h: Int) {
        val width = MeasureSpec.getSize(w)
        // 10.6 units leaves room for 10 caps, a 0.30 left margin and up to 0.20 of row stagger.
        // For example, a width of 1060 px gives ku 100, keyH 62 and rowGap 30, so wanted is the
        // header plus 368 px plus dp(8).
        val ku = width / 10.6f                 // unidad de tecla
        val keyH = ku * 0.62f
        val rowGap = ku * 0.30f                // hueco vertical entre filas
        val wanted = (headerH() + 4 * (keyH + rowGap) + dp(8f)).toInt()
        // EXACTLY takes the parent's height, AT_MOST caps wanted at the limit, and UNSPECIFIED
        // uses wanted.
        val height = when (MeasureSpec.getMode(h)) {
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(h)
            MeasureSpec.AT_MOST -> minOf(wanted, MeasureSpec.getSize(h))
            else -> wanted
        }
        setMeasuredDimension(width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val ku = w / 10.6f
        // Uses the real height, so the rows share whatever space was granted. For example, 368 px
        // left after the header and margin gives rowSpan 92 and keyH 62.56, which leaves 29.44 px
        // above each cap for the "above" word.
        val rowSpan = (h - headerH() - dp(6f)) / 4f     // sitio para cada fila (keyword + tapa + sombra)
        val keyH = rowSpan * 0.68f                       // altura real de la tapa de la tecla
        val gap = ku * 0.12f
        for (r in 0 until 4) {
            for (c in 0 until 10) {
                // With ku 100, c 3 and row 2: left = 30 + 300 + 20 = 350, and the cap spans 356 to
                // 444 after the gap of 12.
                val left = ku * 0.30f + c * ku + stagger[r] * ku * 0.5f
                val top = headerH() + r * rowSpan + (rowSpan - keyH)  // tapa pegada abajo: palabras de arriba sin tocar
                keyRects[r][c].set(left + gap / 2, top, left + ku - gap / 2, top + keyH)
            }
        }
    }

    /**
     * Scales the text size in proportion so the text fits maxW. For example, base 20 with a
     * measured width of 150 and maxW 100 gives 13.33. Text that already fits, or has zero width,
     * keeps base.
     */
    private fun fit(s: String, base: Float, maxW: Float) {
        p.textSize = base
        val m = p.measureText(s)
        if (m > maxW && m > 0) p.textSize = base * maxW / m
    }

    override fun onDraw(c: Canvas) {
        // Fondo (opacidad ajustable)
        val a = (Settings.kbOpacity * 255 / 100).coerceIn(80, 255)
        // Puts the alpha in the top byte over the dark grey 0x151515.
        p.color = (a shl 24) or 0x151515
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), p)

        // Cabecera + bandera multicolor
        p.color = 0xFFBFBFBF.toInt()
        p.textSize = headerH() * 0.62f
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC)
        p.textAlign = Paint.Align.LEFT
        val title = if (KeyMap.zx80) "SatPlay Sinclair · ZX80" else "SatPlay Sinclair · ZX81 / TS1000 / TS1500"
        c.drawText(title, dp(10f), headerH() * 0.78f, p)
        // Four slanted stripes, each flagW wide, whose tops lean right. With i = 3, the last
        // stripe's top edge ends dp(12) from the right border. W.rainbow needs at least four
        // entries.
        val flagW = headerH() * 0.55f
        for (i in 0..3) {
            p.color = W.rainbow[i]
            val x = width - dp(12f) - (4 - i) * flagW
            val path = Path().apply {
                moveTo(x + flagW, 2f); lineTo(x + flagW * 2, 2f)
                lineTo(x + flagW, headerH() - 2f); lineTo(x, headerH() - 2f); close()
            }
            c.drawPath(path, p)
        }
        // Paint p is shared with drawKey, so the bold italic header typeface is reset before the
        // caps are drawn.
        p.typeface = Typeface.DEFAULT

        for (r in 0..3) for (col in 0..9) drawKey(c, r, col)
    }

    /**
     * A cell shows as down if any touch pointer or the D-pad press is on it.
     */
    private fun isDown(r: Int, col: Int): Boolean =
        pressedBy.values.any { it.first == r && it.second == col } || dpadDown == (r to col)

    private fun drawKey(c: Canvas, r: Int, col: Int) {
        val k = rows()[r][col]
        val rc = keyRects[r][col]
        val pressed = isDown(r, col)
        val shiftOn = k.id == KeyMap.SHIFT && shiftLatched
        val rr = rc.height() * 0.18f

        // Palabra de encima de la tecla
        if (k.above.isNotEmpty()) {
            p.color = 0xFF3FCF5F.toInt()
            p.textAlign = Paint.Align.CENTER
            p.isFakeBoldText = false
            fit(k.above, rc.height() * 0.24f, rc.width() * 1.08f)
            c.drawText(k.above, rc.centerX(), rc.top - rc.height() * 0.08f, p)
        }

        // Cuerpo de la tecla con brillo en la mitad superior
        p.color = when {
            pressed -> 0xFF1E5AA8.toInt()
            shiftOn -> 0xFFB08A00.toInt()
            else -> 0xFF3A3A3A.toInt()
        }
        c.drawRoundRect(rc, rr, rr, p)
        p.color = if (pressed) 0xFF3F7FD0.toInt() else 0xFF555555.toInt()
        // The highlight covers the top 45% of the cap, inset by 2 px.
        c.drawRoundRect(RectF(rc.left + 2, rc.top + 2, rc.right - 2, rc.top + rc.height() * 0.45f), rr, rr, p)

        // Foco del D-pad
        if (isFocused && r == curR && col == curC) {
            p.style = Paint.Style.STROKE
            p.strokeWidth = dp(2.5f)
            p.color = 0xFF4FC3F7.toInt()
            c.drawRoundRect(rc, rr, rr, p)
            p.style = Paint.Style.FILL
        }

        // Banda de color
        if (k.color != 0) {
            p.color = k.color
            c.drawRect(rc.left + rc.width() * 0.12f, rc.bottom - rc.height() * 0.16f,
                rc.left + rc.width() * 0.34f, rc.bottom - rc.height() * 0.07f, p)
        }

        // Letra principal (o varias líneas centradas)
        val lines = k.main.split('\n')
        p.color = 0xFFFFFFFF.toInt()
        p.isFakeBoldText = true
        // Single-character labels get the letter layout. Longer labels such as SHIFT, SPACE or
        // NEW\nLINE are centred line by line.
        if (lines.size == 1 && k.main.length == 1) {
            // Letra a la izquierda + símbolo de shift arriba a la derecha + keyword de debajo centrada
            p.textSize = rc.height() * 0.46f
            p.textAlign = Paint.Align.LEFT
            c.drawText(k.main, rc.left + rc.width() * 0.12f, rc.top + rc.height() * 0.50f, p)
            if (k.sym.isNotEmpty()) {
                p.color = 0xFFFF5050.toInt()
                p.textAlign = Paint.Align.RIGHT
                p.isFakeBoldText = false
                fit(k.sym, rc.height() * 0.26f, rc.width() * 0.46f)
                c.drawText(k.sym, rc.right - rc.width() * 0.08f, rc.top + rc.height() * 0.34f, p)
            }
            if (k.kw.isNotEmpty()) {
                p.color = 0xFFFFFFFF.toInt()
                p.textAlign = Paint.Align.CENTER
                p.isFakeBoldText = false
                fit(k.kw, rc.height() * 0.22f, rc.width() * 0.90f)
                c.drawText(k.kw, rc.centerX(), rc.bottom - rc.height() * 0.20f, p)
            }
        } else {
            p.textAlign = Paint.Align.CENTER
            // Takes the smaller of the height-based and width-based sizes so words like SHIFT fit
            // across the cap.
            var ts = minOf(rc.height() * 0.24f, rc.width() * 0.19f)
            p.textSize = ts
            val gap = ts * 1.1f
            // Centres the block of lines vertically. For NEW\nLINE (two lines), the first baseline
            // is centerY - gap/2 + ts * 0.35 and the second is one gap lower.
            var y = rc.centerY() - (lines.size - 1) * gap / 2 + ts * 0.35f
            for (l in lines.indices) {
                c.drawText(lines[l], rc.centerX(), y + l * gap, p)
            }
        }
        p.isFakeBoldText = false
    }

    // ---- Interacción táctil (multitouch) ----
    private fun hit(x: Float, y: Float): Pair<Int, Int>? {
        for (r in 0..3) for (c in 0..9) {
            val rc = keyRects[r][c]
            if (x >= rc.left - 4 && x <= rc.right + 4 && y >= rc.top - rc.height() * 0.3f && y <= rc.bottom + 4)
                return r to c
        }
        return null
    }

    private fun press(r: Int, c: Int) {
        val k = rows()[r][c]
        // Without sticky shift, SHIFT goes through the else branch and is held only while touched.
        if (Settings.vibrate) performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
        // With sticky shift, each press of SHIFT toggles the latch and sends the matching down or
        // up.
        if (Settings.stickyShift && k.id == KeyMap.SHIFT) {
            shiftLatched = !shiftLatched
            if (shiftLatched) Emulator.keyDown(KeyMap.SHIFT) else Emulator.keyUp(KeyMap.SHIFT)
        } else Emulator.keyDown(k.id)
    }

    private fun release(r: Int, c: Int) {
        val k = rows()[r][c]
        // A sticky SHIFT already acted on press, so its release does nothing.
        if (Settings.stickyShift && k.id == KeyMap.SHIFT) return
        Emulator.keyUp(k.id)
        // Releasing any other key also drops a latched SHIFT. For example, tapping SHIFT then Q
        // gives keyDown SHIFT, keyDown Q, keyUp Q, keyUp SHIFT.
        if (shiftLatched) { shiftLatched = false; Emulator.keyUp(KeyMap.SHIFT) }
    }

    /** Suelta el SHIFT fijado y todas las teclas pulsadas. */
    fun resetLatches() {
        if (shiftLatched) Emulator.keyUp(KeyMap.SHIFT)
        shiftLatched = false
        // Ids are looked up through rows(), so they match the layout that is active now.
        pressedBy.values.forEach { rc -> Emulator.keyUp(rows()[rc.first][rc.second].id) }
        pressedBy.clear()
        invalidate()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // actionIndex picks the pointer that changed. ACTION_MOVE is not handled, so sliding a
        // finger does not change the key it holds.
        val idx = e.actionIndex
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                hit(e.getX(idx), e.getY(idx))?.let {
                    pressedBy[e.getPointerId(idx)] = it
                    press(it.first, it.second); invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val id = e.getPointerId(idx)
                // A pointer that went down outside every key has no entry, so nothing is released
                // for it.
                pressedBy.remove(id)?.let { release(it.first, it.second) }
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                // On cancel, every held key is released and the map is emptied.
                pressedBy.values.forEach { release(it.first, it.second) }
                pressedBy.clear(); invalidate()
            }
        }
        // Always returns true so the view keeps receiving the rest of the gesture.
        return true
    }

    // ---- Navegación con mando (D-pad) ----
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Back keys are consumed on down and acted on in onKeyUp, so onClose runs once per
            // press.
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> return true
            // Pressing up from the top row closes the keyboard; down, left and right wrap around.
            // For example, left from column 0 goes to column 9.
            KeyEvent.KEYCODE_DPAD_UP -> { if (curR == 0) onClose() else { curR--; invalidate() }; return true }
            KeyEvent.KEYCODE_DPAD_DOWN -> { curR = (curR + 1) % 4; invalidate(); return true }
            KeyEvent.KEYCODE_DPAD_LEFT -> { curC = (curC + 9) % 10; invalidate(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { curC = (curC + 1) % 10; invalidate(); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A -> {
                // Auto-repeat and a second press while one is held are ignored, so each hold gives
                // exactly one press.
                if (event.repeatCount == 0 && dpadDown == null) { dpadDown = curR to curC; press(curR, curC) }
                invalidate(); return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> { onClose(); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A -> {
                // Releases the stored cell rather than the cursor, so moving the cursor while
                // holding still releases the right key.
                dpadDown?.let { release(it.first, it.second) }; dpadDown = null; invalidate(); return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Redraws so the focus ring appears or disappears.
        invalidate()
    }
}
