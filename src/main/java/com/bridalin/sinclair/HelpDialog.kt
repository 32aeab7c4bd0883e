/*
 * Shows a fixed help text with one accept button. The text lists the controls for a TV remote, a
 * gamepad, a phone or tablet screen, the ZX81 keyboard and a physical keyboard, and explains how
 * to load programs and which file formats are accepted.
 */
package com.bridalin.sinclair

import android.graphics.Typeface

/** Ayuda con todos los controles (mando, tablet, teclado). */
class HelpDialog(act: MainActivity) : WinDialog(act, "Controles y atajos", 640f) {
    /**
     * The whole help is one concatenated string. The monospace typeface keeps the two-space
     * indents and bullets aligned, and the text is set so that it cannot be selected.
     */
    init {
        body.addView(winText(act,
"MANDO A DISTANCIA (ANDROID TV)\n" +
"  • Cruceta: teclas 5-6-7-8 (joystick emulado) · OK: fuego (0)\n" +
"  • ATRÁS o MENÚ: abre los menús (Archivo, Edición, Ver, Control, Favoritos, Herramientas, Ayuda)\n" +
"  • En los menús: ←/→ cambia de menú, ↑/↓ elige, OK acepta, ATRÁS vuelve al juego\n" +
"  • Teclado virtual: pulsa SELECT o usa Ver > Teclado virtual; OK pulsa la tecla\n\n" +
"MANDO DE JUEGOS\n" +
"  • Cruceta / stick izquierdo: joystick · A, X, Y: fuego · B: arriba\n" +
"  • L1: NEWLINE · R1: ESPACIO · SELECT: teclado virtual · botón MODE: menús\n" +
"  • Herramientas > Configurar mandos… permite asignar teclas por programa\n\n" +
"MÓVIL Y TABLETA\n" +
"  • Joystick táctil (izquierda) y FUEGO (derecha) sobre la pantalla en horizontal\n" +
"  • En vertical: pestañas Teclado / Joystick / Cinta bajo la pantalla\n" +
"  • En pantalla completa toca la parte superior para mostrar los menús\n\n" +
"TECLADO ZX81\n" +
"  • Cada tecla tiene su palabra clave (en blanco), la función SHIFT (en rojo) y el gráfico/función (en verde)\n" +
"  • P = PRINT · J = LOAD · SHIFT+P = \" · NEWLINE = Intro · SHIFT+0 = RUBOUT (borrar)\n\n" +
"TECLADO FÍSICO\n" +
"  • Mayús/Ctrl/Alt = SHIFT · Intro = NEWLINE · Retroceso = RUBOUT\n" +
"  • F1 ayuda · F2 grabación rápida · F3 carga rápida · F4 captura · F5 reiniciar\n" +
"  • F11 pantalla completa · Pausa: pausa · Ctrl+O abrir · Ctrl+W cambiar modelo\n\n" +
"CARGAR PROGRAMAS\n" +
"  • Archivo > Abrir… (selector de Android) o Archivo > Explorador de archivos… (ideal en TV)\n" +
"  • Formatos: .p .81 (ZX81) · .o .80 (ZX80) · .tzx .t81 · .zip\n" +
"  • Con Autocarga activada el programa se carga solo (teclea LOAD \"\"). Con Carga rápida es instantánea.\n" +
"  • Si no arranca solo: teclea J, SHIFT+P, SHIFT+P, NEWLINE (LOAD \"\") o usa Cinta > Teclear LOAD \"\".",
            13.5f
        ).apply { setTextIsSelectable(false); typeface = Typeface.MONOSPACE })
        // The empty handler means pressing Aceptar runs no action of its own, since the dialog has
        // no result to return.
        addButton("Aceptar", true) { }
    }
}
