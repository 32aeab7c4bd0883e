/*
 * Dialog that takes free text in a multi-line field and, on the default button, hands the whole
 * string to Emulator.typeText, which types it into the machine as keystrokes.
 */
package com.bridalin.sinclair

import android.widget.EditText

class PasteTextDialog(act: MainActivity) : WinDialog(act, "Pegar texto", 520f) {
    private val edit = EditText(act).apply {
        // Suggestions are turned off so the soft keyboard does not autocorrect text before it is
        // typed into the emulator.
        inputType = android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        minLines = 3
        setTextColor(W.TEXT)
        background = rect(W.WHITE, W.FRAME, act.dp(1f))
        setPadding(act.dp(6f), act.dp(6f), act.dp(6f), act.dp(6f))
        hint = "Texto a escribir en el ordenador"
    }
    // Explains how typed text maps to ZX81 keystrokes.
    init {
        body.addView(winText(act, "El texto se teclea pulsando las teclas una a una. " +
            "En el ZX81 cada palabra clave (PRINT, LOAD…) es una sola tecla: escribe " +
            "las letras de comando (P = PRINT, J = LOAD) o usa el teclado virtual.", 13f),
            lp(MATCH, WRAP).apply { bottomMargin = act.dp(8f) })
        body.addView(edit, lp(MATCH, WRAP))
        addButton("Escribir", isDefault = true) {
            Emulator.typeText(edit.text.toString())
            act.toast("Escribiendo…")
        }
        addButton("Cancelar") {}
    }
    /**
     * Offers the text field to WinDialog as the view to focus first.
     */
    override fun initialFocus() = edit
}
