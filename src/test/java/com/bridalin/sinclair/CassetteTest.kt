package com.bridalin.sinclair

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J18: the cassette recorder window on a .tzx of three blocks. */
@RunWith(RobolectricTestRunner::class)
class CassetteTest {
    @After fun leftovers() { Emulator.listener = null }   // what the core still reports after the test goes nowhere
    private val tzx = "ZXTape!\u001a\u0001\u0014".toByteArray() +
        byteArrayOf(0x30, 4) + "Hola".toByteArray() +               // text description
        byteArrayOf(0x10, 0xE8.toByte(), 3, 3, 0, 1, 2, 3) +        // standard speed data, 3 bytes
        byteArrayOf(0x20, 0xE8.toByte(), 3)                         // pause, 1000 ms

    @Test fun blocksTransportBlockClickFastLoadAndEject() {
        val act = Robo.launch()
        Settings.autoLoad = false; Settings.fastLoad = false; Settings.loadSound = false
        Robo.core { Settings.applyCoreOptions() }
        act.openLocalFile(Robo.file("cinta.tzx", tzx))
        Robo.menu(act, "Ver", "Grabadora de cintas")
        val cas = Robo.views(act.window.decorView).filterIsInstance<CassetteView>().single()
        assertEquals(View.VISIBLE, cas.visibility)
        assertTrue(Robo.until { Robo.text(cas, "Bloque de datos normal: 3 bytes") != null })
        assertNotNull(Robo.text(cas, "Descripción: Hola"))
        assertTrue(Robo.until { Robo.text(cas, "cinta.tzx - Grabadora de cintas") != null })
        fun tool(tip: String) { Robo.views(cas).first { it.contentDescription == tip }.performClick(); Robo.run(100) }
        fun status(s: String) = Robo.until { Robo.text(cas, s) != null }
        tool("Reproducir")
        assertTrue(status("Reproduciendo"))
        tool("Detener")
        assertTrue(status("Detenida"))
        tool("Avanzar al bloque siguiente")
        assertTrue(status("Bloque 2 / 3"))
        tool("Rebobinar")
        assertTrue(status("Bloque 1 / 3"))
        Robo.click(cas, "Pausa: 1000 ms")
        assertTrue(status("Bloque 3 / 3"))
        tool("Carga rápida")
        assertTrue(Settings.fastLoad)
        tool("Rebobinar"); tool("Reproducir")
        assertTrue(Robo.until { ShadowToast.showedToast("Programa cargado (3 bloques)") })   // at once, in the core
        tool("Expulsar / insertar cinta")
        assertTrue(status("Sin cinta"))
        assertTrue(Robo.until { Robo.text(cas, "  (sin cinta insertada)") != null })
        tool("Expulsar / insertar cinta")
        assertTrue(Robo.dialog() is FileBrowserDialog)
        Robo.dialog().dismiss()
        Robo.click(cas, "✕")
        assertEquals(View.GONE, cas.visibility)
    }
}
