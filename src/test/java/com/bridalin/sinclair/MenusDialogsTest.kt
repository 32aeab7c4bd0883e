package com.bridalin.sinclair

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J11, J12, J17, J23: menus, options, controller remap, help and about. */
@RunWith(RobolectricTestRunner::class)
class MenusDialogsTest {
    @After fun leftovers() { Emulator.listener = null }   // what the core still reports after the test goes nowhere
    private fun down(v: View, code: Int) = Robo.key(v, code, true)

    @Test fun menuKeysWrapOpenAndCloseSubmenusSkipDisabledItemsAndRunActions() {
        val act = Robo.launch()
        Robo.click(act.window.decorView, "Archivo")
        down(Robo.popup(), KeyEvent.KEYCODE_DPAD_LEFT)                 // wraps to the last menu
        assertNotNull(Robo.text(Robo.popup(), "Acerca de…"))
        down(Robo.popup(), KeyEvent.KEYCODE_DPAD_RIGHT)                // and back round to the first
        val file = Robo.popup()
        assertNotNull(Robo.text(file, "Abrir…"))
        assertNotNull(Robo.text(file, "Ctrl+O"))
        down(file, KeyEvent.KEYCODE_DPAD_DOWN); down(file, KeyEvent.KEYCODE_DPAD_DOWN)
        down(file, KeyEvent.KEYCODE_DPAD_RIGHT)                        // Recientes ▸
        val recents = Robo.popup()
        Robo.click(recents, "(ninguno)")                               // disabled: does nothing
        assertTrue(MenuPopup.isOpen() && recents.isShown)
        down(recents, KeyEvent.KEYCODE_DPAD_LEFT)
        assertFalse(recents.isShown)
        assertTrue(MenuPopup.isOpen())
        down(file, KeyEvent.KEYCODE_ESCAPE)
        assertFalse(MenuPopup.isOpen() || Emulator.menuPaused)
        Robo.menu(act, "Ver", "Teclado virtual")
        Robo.click(act.window.decorView, "Ver")
        val row = Robo.text(Robo.popup(), "Teclado virtual")!!.parent as ViewGroup
        assertEquals("✓", Robo.views(row).filterIsInstance<android.widget.TextView>().first().text)
        down(Robo.popup(), KeyEvent.KEYCODE_DPAD_UP)                   // wraps to Pantalla completa
        down(Robo.popup(), KeyEvent.KEYCODE_ENTER)
        assertFalse(MenuPopup.isOpen())
        assertEquals(View.GONE, Robo.views(act.window.decorView).filterIsInstance<MenuBar>().single().visibility)
        Robo.click(act.window.decorView, "Favoritos")
        Robo.click(Robo.popup(), "Añadir a favoritos")                 // no program open: disabled
        assertTrue(MenuPopup.isOpen())
        assertTrue(Library.favourites().isEmpty())
    }

    @Test fun helpAboutAndLicences() {
        val act = Robo.launch()
        Robo.press(act, KeyEvent.KEYCODE_F1)
        assertTrue(Robo.dialog() is HelpDialog)
        assertNotNull(Robo.textContaining(Robo.dialogView(), "TECLADO FÍSICO"))
        Robo.dialog().dismiss()
        Robo.menu(act, "Ayuda", "Acerca de…")
        val about = Robo.dialogView()
        Robo.click(about, "Licencia GPL…")
        assertNotNull(Robo.textContaining(Robo.dialogView(), "GNU GENERAL PUBLIC LICENSE"))
        Robo.dialog().dismiss()
        Robo.menu(act, "Ayuda", "Acerca de…")
        Robo.click(Robo.dialogView(), "Avisos de terceros…")
        assertNotNull(Robo.textContaining(Robo.dialogView(), "AVISOS DE TERCEROS"))
    }

    @Test fun optionsPersistPushCoreOptionsAndRebootOnAModelChange() {
        val act = Robo.launch()
        Settings.loadSound = false   // the load sound's audio would pace the frames: Robolectric's AudioTrack doesn't block
        Robo.menu(act, "Herramientas", "Opciones…")
        val d = Robo.dialogView()
        Robo.click(d, "Timex Sinclair 1500 (16K)")
        Robo.click(Robo.popup(), "Sinclair ZX81 (1K)")
        Robo.click(d, "Pantalla")
        Robo.click(d, "Ajustar a la ventana")
        Robo.click(Robo.popup(), "Estirar")
        Robo.click(d, "Líneas de exploración (efecto CRT)")
        Robo.click(d, "Cinta")
        Robo.click(d, "Carga rápida (instantánea)")
        Robo.click(d, "Aceptar")
        assertEquals(2, Settings.scale)
        assertTrue(Settings.scanlines)
        assertFalse(Settings.fastLoad)
        assertTrue(Robo.until { Robo.core { Native.model() to Native.ram() } == Models.ZX81 to 1 })
        Robo.core { Native.insert(ByteArray(10), "p"); Native.tapePlay() }
        Robo.run(200)
        assertTrue(Robo.core { Native.tapePlaying() && !Native.fastLoading() })   // fast load off in the core
        val shot = Robo.screenshot(act.window.decorView, java.io.File("target/j11.png"))
        val screen = Robo.views(act.window.decorView).first { it.javaClass.simpleName == "ScreenView" }
        val at = IntArray(2).also { screen.getLocationInWindow(it) }
        assertTrue(shot.getPixel(at[0] + 2, at[1] + screen.height / 2) != android.graphics.Color.BLACK)   // stretched
    }

    /** Issue 11: the old window's dialog goes away with it and is no longer counted as open. */
    @Test fun applyingTheTouchJoystickSettingRebuildsTheWindowAndTheEmulatorRuns() {
        val act = Robo.launch()
        Robo.menu(act, "Herramientas", "Opciones…")
        Robo.click(Robo.dialogView(), "Joystick")
        Robo.click(Robo.dialogView(), "Automático (solo en móviles y tabletas)")
        Robo.click(Robo.popup(), "No mostrar nunca")
        Robo.click(Robo.dialogView(), "Aplicar")                       // rebuilds the window, the dialog still open
        val now = Emulator.listener as MainActivity
        assertTrue(act.isDestroyed && now !== act)
        assertTrue(Robo.views(now.window.decorView).none { it is TouchJoystickView })
        Robo.run(1200)
        assertFalse(Emulator.menuPaused)
        assertFalse(Robo.textContaining(now.window.decorView, "Velocidad")!!.text.contains("En pausa"))
    }

    @Test fun remapSavesPerGameAppliesJoystickTypeAndDrivesTheCore() {
        val act = Robo.launch()
        Robo.menu(act, "Herramientas", "Configurar mandos…")
        val d = Robo.dialogView()
        Robo.click(d, "Cursor (5-6-7-8, fuego 0)")
        Robo.click(Robo.popup(), "QAOP (fuego ESPACIO)")
        assertEquals(3, Settings.joystick)
        ((Robo.text(d, "Botón A")!!.parent as LinearLayout).getChildAt(1)).performClick()
        Robo.click(Robo.popup(), "Tecla Z")
        Robo.click(d, "Guardar para este juego")
        assertEquals("z", RemapStore.get(Library.gameKey, "a"))
        Robo.press(act, KeyEvent.KEYCODE_BUTTON_A)
        assertTrue(Robo.until { Robo.cells().size == 1 })
        Robo.menu(act, "Herramientas", "Opciones…")
        Robo.click(Robo.dialogView(), "Joystick")
        Robo.click(Robo.dialogView(), "Configurar botones del mando…")
        assertTrue(Robo.dialog() is RemapDialog)
        Robo.click(Robo.dialogView(), "Restablecer")
        Robo.click(Robo.dialogView(), "Predeterminado")
        assertEquals(null, RemapStore.get(Library.gameKey, "a"))
        assertEquals("Configuración predeterminada guardada", ShadowToast.getTextOfLatestToast())
        // A default key on a button, then the joystick function chosen for this game
        for ((value, save) in listOf("Tecla Z" to "Predeterminado", "Por defecto (joystick)" to "Guardar para este juego")) {
            Robo.menu(act, "Herramientas", "Configurar mandos…")
            ((Robo.text(Robo.dialogView(), "Botón A")!!.parent as LinearLayout).getChildAt(1)).performClick()
            Robo.click(Robo.popup(), value)
            Robo.click(Robo.dialogView(), save)
        }
        assertEquals("<none>", RemapStore.effective("a"))
    }
}
