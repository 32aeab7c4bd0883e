package com.bridalin.sinclair

import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on: key ids, file kinds, safe names, settings, joystick and remap. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @After fun leftovers() { Emulator.listener = null }   // what the core still reports after the test goes nowhere
    @Test fun keyIdsOfLettersDigitsAndPunctuation() {
        KeyMap.zx80 = false
        assertEquals(listOf(1, 5, 10, 11, 33, 39, 15, 20, 19, 23), "ZAQWJB1057".map { KeyMap.idOf(it) })
        assertEquals(-1, KeyMap.idOf('\u0000'))
        assertArrayEquals(intArrayOf(5), KeyMap.physical(KeyEvent.KEYCODE_A))
        assertArrayEquals(intArrayOf(19), KeyMap.physical(KeyEvent.KEYCODE_NUMPAD_5))
        assertArrayEquals(intArrayOf(KeyMap.SHIFT, 20), KeyMap.physical(KeyEvent.KEYCODE_DEL))      // RUBOUT
        assertArrayEquals(intArrayOf(KeyMap.SHIFT, 25), KeyMap.charToKeys('"'))
        assertArrayEquals(intArrayOf(KeyMap.SHIFT, KeyMap.DOT), KeyMap.charToKeys(','))
        assertArrayEquals(intArrayOf(KeyMap.SHIFT, KeyMap.SPACE), KeyMap.charToKeys('£'))
        assertArrayEquals(intArrayOf(KeyMap.ENTER), KeyMap.charToKeys('\n'))
        assertEquals(0, KeyMap.charToKeys('!').size)
        assertTrue(KeyMap.isPunctuation(';') && !KeyMap.isPunctuation('a'))
        KeyMap.zx80 = true
        assertArrayEquals(intArrayOf(KeyMap.SHIFT, 29), KeyMap.charToKeys('"'))                  // SHIFT+Y on the ZX80
        KeyMap.zx80 = false
    }

    @Test fun kindOfEachFormatAndSafeNames() {
        assertEquals(listOf(Library.Kind.PROGRAM, Library.Kind.PROGRAM, Library.Kind.ZX80, Library.Kind.ZX80,
            Library.Kind.TAPE, Library.Kind.TAPE, Library.Kind.ZIP, Library.Kind.UNKNOWN, Library.Kind.UNKNOWN),
            listOf("a.P", "b.81", "c.o", "d.80", "e.tzx", "f.T81", "g.zip", "sin_extension", "h.txt").map { Library.kindOf(it) })
        assertEquals("a_b_c__ d.p", Library.sanitize("a/b:c*? d.p"))
        assertEquals("archivo", Library.sanitize(""))
        assertEquals(80, Library.sanitize("x".repeat(200)).length)
    }

    @Test fun aSettingPersistsAcrossARestartOfTheActivity() {
        Robo.launch()
        Settings.joystick = 3; Settings.setModel(5); Settings.put("favs", "/x")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(3, Settings.joystick)
        assertEquals(5, Settings.model)
        assertEquals("/x", Settings.getString("favs", ""))
        assertTrue(Settings.fastLoad && Settings.autoLoad)                   // the defaults HelpDialog describes
    }

    @Test fun joystickTypesPressTheirKeys() {
        Robo.launch()
        fun fire(type: Int, bit: Int): List<Int> {
            Settings.joystick = type
            Robo.core { Native.boot() }
            Emulator.setJoy(Emulator.SRC_KEYS, 1 shl bit); Robo.run(200); Emulator.setJoy(Emulator.SRC_KEYS, 0)
            Robo.run(300)
            return Robo.cells()
        }
        assertEquals(0, fire(0, Native.JOY_UP).size)                          // none
        assertFalse(Robo.isRed(fire(1, Native.JOY_UP).single()))              // cursor: 7
        assertTrue(Robo.isRed(fire(2, Native.JOY_UP).single()))               // cursor with SHIFT
        assertEquals(1, fire(3, Native.JOY_A).size)                           // QAOP: space
        assertEquals(1, fire(0, Native.JOY_R).size)                           // R1: space whatever the type
    }

    @Test fun remapPrecedenceGameOverDefaultOverNone() {
        Robo.launch()
        assertEquals("<none>", RemapStore.effective("b", "juego"))
        RemapStore.set("_default", "b", "Space")
        assertEquals("Space", RemapStore.effective("b", "juego"))
        RemapStore.set("juego", "b", "Enter")
        assertEquals("Enter", RemapStore.effective("b", "juego"))
        RemapStore.set("juego", "b", null)
        assertEquals("Space", RemapStore.effective("b", "juego"))
    }

    @Test fun recentsAreDedupedNewestFirstAndCappedAndFavouritesMoveWithinBounds() {
        Robo.launch()
        val files = (1..12).map { Robo.program("p$it.p") }
        files.forEach { Library.setCurrent(it, Library.Kind.PROGRAM) }
        Library.setCurrent(files[5], Library.Kind.PROGRAM)
        assertEquals(listOf("p6.p", "p12.p", "p11.p"), Library.recents().take(3).map { it.name })
        assertEquals(10, Library.recents().size)
        files.take(2).forEach { Library.addFavourite(it.absolutePath) }
        Library.moveFavourite(files[0].absolutePath, -1)
        assertEquals(listOf("p1.p", "p2.p"), Library.favourites().map { it.name })
        Library.moveFavourite(files[0].absolutePath, +1)
        assertEquals(listOf("p2.p", "p1.p"), Library.favourites().map { it.name })
    }
}
