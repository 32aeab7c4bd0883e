package com.bridalin.sinclair

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

/** Acerca de… de la aplicación (icono personalizado + versión + copyright/licencia). */
class AboutDialog(act: MainActivity) :
    WinDialog(act, "Acerca de Ejemplo Sinclair", 600f) {
    init {
        // MainActivity is used as a plain Context, because all the view helpers below take one.
        val ctx: Context = act

        val header = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // AppGlyph scales its drawing to its own width and height, so this 56×56 dp size sets the
        // logo's size, with a 14 dp gap before the text.
        header.addView(AppGlyph(ctx), lp(dp(ctx, 56f), dp(ctx, 56f)).apply { rightMargin = dp(ctx, 14f) })
        // The text column gets zero width and weight 1, so it takes whatever width the logo leaves
        // and the long version line wraps inside it.
        header.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(winText(ctx, "Ejemplo Sinclair", 20f, bold = true))
            addView(winText(ctx, "Versión 1.0.0 · Emulador de Timex Sinclair 1500 / 1000, ZX81 y ZX80 para Android TV, móviles y tabletas", 13f, W.GRAY_TEXT))
        }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        body.addView(header)
        body.addView(RainbowStripe(ctx, false), lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 8f)).apply {
            topMargin = dp(ctx, 10f); bottomMargin = dp(ctx, 10f) })

        body.addView(winText(ctx, "© 2026 EjemploTV. Creado por EjemploTV. Todos los derechos reservados.", 14f, bold = true))
        body.addView(winText(
            ctx,
            "\n\nNúcleo de emulación: EightyOne (ZX80/ZX81/TS1000/TS1500…), " +
                "© 2003-2021 Mario D. Vega y colaboradores, con las mejoras de Pablo Ferrer, " +
                "Carlos Bermejo, Sergio Hidalgo y otros. Adaptación libretro «81-libretro» © " +
                "Tomás Lorente y colaboradores. Emulación del Z80 de Fuse © Felipe Castro y " +
                "colaboradores.\n\n" +
                "Licencia: este programa es software libre; puedes redistribuirlo y/o modificarlo " +
                "bajo los términos de la Licencia Pública General de GNU (GPL) publicada por la " +
                "Free Software Foundation, versión 3 o posterior (EightyOne: versión 2 o " +
                "posterior). Se distribuye con la esperanza de que sea útil, pero SIN NINGUNA " +
                "GARANTÍA, ni siquiera la garantía implícita de COMERCIABILIDAD o IDONEIDAD PARA " +
                "UN PROPÓSITO PARTICULAR. El código fuente completo (aplicación + núcleo) está " +
                "disponible junto a esta aplicación y bajo petición a EjemploTV. Los derechos " +
                "reservados de EjemploTV se refieren al nombre, la marca y los elementos gráficos " +
                "propios, sin limitar los derechos que la GPL concede sobre el código.\n\n" +
                "ROMs: las ROM del ZX80 y del ZX81 (© Nine Tiles / Sinclair Research) se " +
                "distribuyen con EightyOne bajo la GPL con el permiso de sus autores; la ROM del " +
                "Timex Sinclair 1500 (© Timex) y la del TS1000 (equivalente a la del ZX81) se " +
                "incluyen tal y como las distribuye el proyecto EightyOne. Si prefieres usar tus " +
                "propias ROM, copia zx80.rom, zx81.rom o ts1500.rom en Herramientas > ROMs " +
                "externas.\n\n" +
                "Interfaz inspirada en los emuladores clásicos de Windows; todos los gráficos son " +
                "originales de esta aplicación. Sinclair, ZX80, ZX81 y Timex son marcas de sus " +
                "respectivos propietarios; esta aplicación no está afiliada a ellos.", 13f))

        // The action is empty, so pressing Aceptar does only what addButton itself does.
        addButton("Aceptar", true) {}
        // Each licence button builds a new LicenseDialog on every press, so nothing is kept
        // between openings.
        addButton("Licencia GPL…") {
            LicenseDialog(act, "COPYING", "Licencia Pública General de GNU v3").show()
        }
        addButton("Avisos de terceros…") {
            LicenseDialog(act, "NOTICE.txt", "Avisos de terceros").show()
        }
    }
}
