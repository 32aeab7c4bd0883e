package com.bridalin.sinclair

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.KeyEvent
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** J2-J9, J19-J22: programs, tapes, recents, favourites, states, models and tools, through the menus. */
@RunWith(RobolectricTestRunner::class)
class ProgramsTest {
    @After fun leftovers() { Emulator.listener = null }   // what the core still reports after the test goes nowhere
    private fun shown(s: String) = Robo.until { ShadowToast.showedToast(s) }
    private fun zip(name: String, vararg entries: String) = Robo.file(name, ByteArray(0)).apply {
        ZipOutputStream(outputStream()).use { z -> entries.forEach { z.putNextEntry(ZipEntry("dir/$it")); z.write(ByteArray(200) { 1 }) } }
    }

    @Test fun openWithTheAndroidPicker() {
        val act = Robo.launch()
        Robo.menu(act, "Archivo", "Abrir…")
        val req = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(Robo.program("picked.p"))))
        assertEquals("picked.p", Library.currentName)
        assertTrue(File(Library.mediaDir, "picked.p").exists())
        assertTrue(Robo.until { Robo.core { Native.tapePresent() } })
    }

    @Test fun openWithTheFileBrowser() {
        val act = Robo.launch()
        val dir = Robo.program("carpeta/juego.p").parentFile!!
        File(dir, "notas.txt").writeText("x"); File(dir, "sub").mkdir()
        Settings.lastDir = dir.absolutePath
        Robo.menu(act, "Archivo", "Explorador de archivos…")
        val d = Robo.dialogView()
        assertNotNull(Robo.text(d, "sub"))
        assertNull(Robo.textContaining(d, "notas.txt"))
        Robo.click(d, "Permitir acceso…")
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(act).nextStartedActivity.action)
        Robo.click(d, "juego.p   (1 KB)")
        assertEquals("juego.p", Library.currentName)
        Robo.menu(act, "Archivo", "Explorador de archivos…")
        Robo.click(Robo.dialogView(), "Inicio")
        assertNotNull(Robo.text(Robo.dialogView(), "Almacenamiento interno"))
    }

    @Test fun openProgramAutoloadsAutoModelRemapZipAndUnknown() {
        val act = Robo.launch()
        RemapStore.set("juego", "a", "q")
        act.openLocalFile(Robo.program("juego.p"))
        assertEquals(Library.Kind.PROGRAM, Library.currentKind)
        assertEquals("juego.p", Library.recents().first().name)
        assertTrue(shown("Programa cargado (1 bloques)"))          // LOAD "" typed, fast load
        assertArrayEquals(intArrayOf(KeyMap.idOf('Q')), RemapStore.cached(Native.JOY_A))
        assertEquals("Program: 300 bytes\t\n", Robo.core { Native.tapeBlocks() })
        ShadowToast.reset()
        act.openLocalFile(Robo.program("zx80.o", 2000))              // ZX80 program needing 16K
        assertTrue(shown("ZX80 16K"))
        assertEquals(Models.ZX80 to 16, Robo.core { Native.model() to Native.ram() })
        assertTrue(shown("Programa cargado (1 bloques)"))          // W "" on the ZX80
        act.openLocalFile(Robo.program("small.p"))                  // back to a ZX81-type model
        assertTrue(Robo.until { !Robo.core { Native.model() == Models.ZX80 } })
        act.openLocalFile(zip("uno.zip", "solo.p"))
        assertEquals("solo.p", Library.currentName)
        act.openLocalFile(zip("dos.zip", "a.p", "b.80", "leeme.txt"))
        val chooser = Robo.dialog()
        assertTrue(chooser is ChooserDialog)
        assertNull(Robo.text(Robo.dialogView(), "leeme.txt"))
        Robo.click(Robo.dialogView(), "b.80")
        assertEquals("b.80", Library.currentName)
        act.openLocalFile(Robo.program("foto.png"))
        assertEquals("Formato no compatible: foto.png", Robo.toast())
        assertEquals("b.80", Library.currentName)
    }

    @Test fun recentFilesOpenFromTheMenu() {
        val act = Robo.launch()
        act.openLocalFile(Robo.program("a.p")); act.openLocalFile(Robo.program("b.p"))
        Robo.menu(act, "Archivo", "Recientes")
        assertNotNull(Robo.text(Robo.popup(), "b.p"))
        Robo.click(Robo.popup(), "a.p")
        assertEquals("a.p", Library.currentName)
        assertEquals(listOf("a.p", "b.p"), Library.recents().map { it.name })
    }

    @Test fun favouritesAddOrganizeAndOpen() {
        val act = Robo.launch()
        act.openLocalFile(Robo.program("a.p"))
        Robo.menu(act, "Favoritos", "Añadir a favoritos")
        act.openLocalFile(Robo.program("b.p"))
        Robo.menu(act, "Favoritos", "Añadir a favoritos")
        Robo.menu(act, "Favoritos", "Añadir a favoritos")
        assertEquals("Ya está en favoritos", Robo.toast())
        Robo.menu(act, "Favoritos", "Organizar favoritos…")
        Robo.click(Robo.dialogView(), "b.p")
        Robo.click(Robo.dialogView(), "Subir")
        assertEquals(listOf("b.p", "a.p"), Library.favourites().map { it.name })
        Robo.click(Robo.dialogView(), "Eliminar")
        assertEquals(listOf("a.p"), Library.favourites().map { it.name })
        Robo.dialog().dismiss()
        Robo.menu(act, "Favoritos", "a.p")
        assertEquals("a.p", Library.currentName)
    }

    @Test fun savedStatesSaveLoadDeleteQuickAndRefused() {
        val act = Robo.launch()
        Settings.autoLoad = false
        act.openLocalFile(Robo.program("estado.p"))
        Robo.press(act, KeyEvent.KEYCODE_A)
        assertTrue(Robo.until { Robo.cells().size == 1 })
        Robo.menu(act, "Archivo", "Estados guardados…")
        Robo.click(Robo.dialogView(), "Guardar")
        assertTrue(shown("Estado guardado en la ranura 1"))   // the thumbnail is written by then
        assertNotNull(BitmapFactory.decodeFile(Library.thumbFile(1).path))
        Robo.press(act, KeyEvent.KEYCODE_B)
        assertTrue(Robo.until { Robo.cells().size == 2 })
        Robo.menu(act, "Archivo", "Estados guardados…")
        Robo.click(Robo.dialogView(), "Cargar")
        assertTrue(shown("Estado cargado"))
        assertTrue(Robo.until { Robo.cells().size == 1 })
        Robo.menu(act, "Archivo", "Estados guardados…")
        Robo.click(Robo.dialogView(), "Borrar")
        assertFalse(Library.stateFile(1).exists())
        Robo.press(act, KeyEvent.KEYCODE_F3)
        assertEquals("No hay estado rápido guardado", Robo.toast())
        Robo.menu(act, "Archivo", "Grabación rápida")
        assertTrue(shown("Estado guardado (rápido)"))
        Robo.menu(act, "Archivo", "Carga rápida")
        assertTrue(Robo.until { Robo.toast() == "Estado cargado" })
        Library.stateFile(2).writeText("no es un estado")
        act.loadSlot(2)
        assertTrue(shown("El estado guardado no es válido"))
    }

    @Test fun switchModelRebootsAsTheChosenModel() {
        val act = Robo.launch()
        Robo.menu(act, "Control", "Cambiar modelo…")
        Robo.click(Robo.dialogView(), "Sinclair ZX80 (16K)")
        Robo.click(Robo.dialogView(), "Aceptar")
        assertEquals(Models.ZX80 to 16, Robo.core { Native.model() to Native.ram() })
        assertTrue(Robo.until { Robo.textContaining(act.window.decorView, "ZX80 16K") != null && KeyMap.zx80 })
        assertEquals(Models.indexOf(Models.ZX80, 16), Settings.model)
    }

    @Test fun resetRebootsAndDropsPendingTyping() {
        val act = Robo.launch()
        Robo.press(act, KeyEvent.KEYCODE_A)
        assertTrue(Robo.until { Robo.cells().size == 1 })
        Emulator.typeText("BCDEFGH")
        Robo.menu(act, "Control", "Reiniciar")
        Robo.run(1500)
        assertTrue(Robo.cells().size <= 1)
    }

    @Test fun typeLoadFromTheTapeMenuLoadsTheTape() {
        val act = Robo.launch()
        Settings.autoLoad = false
        act.openLocalFile(Robo.program("cinta.p"))
        assertTrue(Robo.until { Robo.core { Native.tapePresent() } })
        Robo.menu(act, "Control", "Cinta", "Teclear LOAD \"\"")
        assertTrue(shown("Programa cargado (1 bloques)"))
    }

    @Test fun pasteTextIsTyped() {
        val act = Robo.launch()
        Robo.menu(act, "Edición", "Pegar texto…")
        Robo.views(Robo.dialogView()).filterIsInstance<EditText>().single().setText("AB")
        Robo.click(Robo.dialogView(), "Escribir")
        assertTrue(Robo.until { Robo.cells().size == 2 })
    }

    @Test fun screenshotWritesAPngOfTheFrame() {
        val act = Robo.launch()
        Robo.press(act, KeyEvent.KEYCODE_F4)
        val shot = Library.shotsDir.listFiles()!!.single()
        assertEquals("Captura guardada: ${shot.name}", Robo.toast())
        assertEquals(288, BitmapFactory.decodeFile(shot.path).width)   // the "Normal" border
    }

    @Test fun externalRomIsCopiedAndUsedOnTheNextBoot() {
        val act = Robo.launch()
        val rom = Robo.file("roms/mia.rom", ByteArray(1234) { 7 })
        Settings.lastDir = rom.parentFile!!.absolutePath
        Robo.menu(act, "Herramientas", "ROMs externas", "ts1500.rom")
        Robo.click(Robo.dialogView(), "mia.rom   (1 KB)")
        assertArrayEquals(rom.readBytes(), File(Library.systemDir, "ts1500.rom").readBytes())
        Robo.core { Native.init(Library.systemDir.absolutePath) }   // as at the app's start
        Robo.press(act, KeyEvent.KEYCODE_F5)
        assertTrue(shown("ROM externa: ts1500.rom (1234 bytes)"))
    }
}
