/*
 * Robolectric tests drive MainActivity through its start, its pause paths and its input routes:
 * the virtual keyboard, the touch joystick, physical keys, the gamepad and fullscreen taps. Input
 * goes in as KeyEvent or MotionEvent objects. The tests then assert on Robo.cells() growing by one
 * per accepted key, on the pause flags in Emulator, on dialogs, or on which views are visible.
 * Emulator, Settings and KeyMap are shared singletons, so state set in one test can reach the
 * next; the After hook clears Emulator.listener, and touchJoy is set back to 0 by hand.
 */
package com.bridalin.sinclair

import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J1, J10, J13-J16, J24, J25: the start, the screen, pause and input. */
@RunWith(RobolectricTestRunner::class)
class ScreenInputTest {
    @After fun leftovers() { Emulator.listener = null }   // what the core still reports after the test goes nowhere
    /**
     * Finds the screen by the simple name of its runtime class rather than by type, taking the
     * first match in the decor view's tree; first() throws NoSuchElementException if no view
     * matches.
     */
    private fun screen(act: MainActivity) = Robo.views(act.window.decorView).first { it.javaClass.simpleName == "ScreenView" }
    /**
     * Builds a single-pointer touch with downTime 0 and metaState 0 and hands it straight to the
     * view, so only that view's touch handling decides the outcome; the event is never recycled.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    /**
     * The activity is only created at first, so the intro can be clicked away before start and
     * resume; the status check then waits for the line containing Velocidad to include the short
     * name of the configured model.
     */
    @Test fun startPlaysIntroThenShowsTheCoreScreenAndStatus() {
        val c = Robolectric.buildActivity(MainActivity::class.java).create()
        // single() fails the test if the intro is absent or appears more than once.
        val intro = Robo.views(c.get().window.decorView).filterIsInstance<IntroView>().single()
        intro.performClick()
        assertNull(intro.parent)
        val act = c.start().resume().visible().get()
        assertTrue(Robo.until { Robo.textContaining(act.window.decorView, "Velocidad")?.text?.contains(Models.short(Settings.model)) == true })
        assertTrue(Emulator.booted)
        val shot = Robo.screenshot(act.window.decorView, File("target/j1.png"))
        val s = screen(act)
        // the stand-in's white paper inside its grey border, scaled into the screen view
        val loc = IntArray(2).also { s.getLocationInWindow(it) }
        // Samples the centre of the screen view in window coordinates: a view at (0, 80) that is
        // 640 by 480 is sampled at (320, 320), which must be opaque white.
        assertEquals(0xFFFFFFFF.toInt(), shot.getPixel(loc[0] + s.width / 2, loc[1] + s.height / 2))
        assertTrue(s.hasFocus())
    }

    /**
     * Covers three separate flags: userPaused is toggled by the menu and by Break, menuPaused is
     * held while a popup or a dialog opened from it is up, and lifecyclePaused follows onPause and
     * onResume.
     */
    @Test fun pauseFromMenuKeyDialogsAndBackground() {
        val act = Robo.launch()
        Robo.menu(act, "Control", "Pausa")
        assertTrue(Emulator.userPaused)
        assertTrue(Robo.until { Robo.textContaining(act.window.decorView, "En pausa") != null })
        Robo.press(act, KeyEvent.KEYCODE_BREAK)
        assertFalse(Emulator.userPaused)
        Robo.click(act.window.decorView, "Ayuda")
        assertTrue(MenuPopup.isOpen() && Emulator.menuPaused)
        Robo.click(Robo.popup(), "Acerca de…")
        assertFalse(MenuPopup.isOpen())
        // Choosing an item closes the popup, yet menuPaused stays set while the About dialog is
        // showing; it clears only after dismiss and an idle main looper.
        assertTrue(Emulator.menuPaused)
        Robo.dialog().dismiss(); shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Emulator.menuPaused)
        // A second controller is taken through setup so that pause and resume can be driven on it
        // directly.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        c.pause()
        assertTrue(Emulator.lifecyclePaused)
        c.resume()
        assertFalse(Emulator.lifecyclePaused)
    }

    @Test fun virtualKeyboardTouchDpadStickyShiftCloseAndZx80Layout() {
        val act = Robo.launch()
        Robo.menu(act, "Ver", "Teclado virtual")
        val kb = Robo.views(act.window.decorView).filterIsInstance<ZX81KeyboardView>().single()
        assertEquals(View.VISIBLE, kb.visibility)
        Robo.run(100)
        // The test assumes 10.6 key units across and four rows between a 16 dp top and a 6 dp
        // bottom margin. With a width of 1060, a unit is 100 px, so column 1 is tapped at 0.3*100
        // + 100 + 50 = 180 px, and y lands 70% down the row.
        val ku = kb.width / 10.6f
        val rowSpan = (kb.height - kb.context.dpf(16f) - kb.context.dpf(6f)) / 4
        fun tap(r: Int, c: Int) {
            val x = ku * 0.3f + c * ku + ku / 2; val y = kb.context.dpf(16f) + r * rowSpan + rowSpan * 0.7f
            // Robo.run(150) sits between down and up, so the press is not released in the same
            // instant.
            touch(kb, MotionEvent.ACTION_DOWN, x, y); Robo.run(150); touch(kb, MotionEvent.ACTION_UP, x, y)
        }
        tap(0, 0)                                      // "1"
        assertTrue(Robo.until { Robo.cells().size == 1 })
        // Row 3, column 0 is SHIFT. It must latch for the next key only, and the red second cell
        // marks the shifted character.
        tap(3, 0); tap(0, 1)                           // sticky SHIFT, then "2"
        assertTrue(Robo.until { Robo.cells().size == 2 })
        assertTrue(Robo.isRed(Robo.cells()[1]))
        Robo.key(kb, KeyEvent.KEYCODE_DPAD_CENTER, true); Robo.run(150); Robo.key(kb, KeyEvent.KEYCODE_DPAD_CENTER, false)
        assertTrue(Robo.until { Robo.cells().size == 3 })  // Q under the D-pad cursor
        // BACK on the keyboard hides it as GONE, so it takes up no layout space.
        Robo.key(kb, KeyEvent.KEYCODE_BACK, true); Robo.key(kb, KeyEvent.KEYCODE_BACK, false)
        assertEquals(View.GONE, kb.visibility)
        // KeyMap.zx80 must follow the active model: it is set by the first entry flagged zx80 and
        // cleared again by index 0.
        act.switchModel(Models.list.indexOfFirst { it.zx80 })
        assertTrue(Robo.until { KeyMap.zx80 })
        act.switchModel(0)
        assertTrue(Robo.until { !KeyMap.zx80 })
    }

    @Test fun touchJoystickDrivesTheCoreAndFollowsItsSetting() {
        var act = Robo.launch()
        val joy = Robo.views(act.window.decorView).filterIsInstance<TouchJoystickView>().single()
        // A touch at 2% of the width and 70% of the height is a push to the left; one new cell
        // shows that the core received it.
        touch(joy, MotionEvent.ACTION_DOWN, joy.width * 0.02f, joy.height * 0.7f)   // stick pushed left: key 5
        assertTrue(Robo.until { Robo.cells().size == 1 })
        touch(joy, MotionEvent.ACTION_UP, 0f, 0f)
        // touchJoy 2 removes the joystick on the next launch, and a value of 0 still removes it
        // when FEATURE_TOUCHSCREEN is off.
        Settings.touchJoy = 2
        act = Robo.launch(false)
        assertTrue(Robo.views(act.window.decorView).none { it is TouchJoystickView })
        Settings.touchJoy = 0
        shadowOf(act.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        assertTrue(Robo.views(Robo.launch(false).window.decorView).none { it is TouchJoystickView })
        shadowOf(act.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        // In portrait, Joystick and Cinta must each reveal their own panel, and a Teclado label
        // must be present.
        RuntimeEnvironment.setQualifiers("port")
        act = Robo.launch(false)
        Robo.click(act.window.decorView, "Joystick")
        assertEquals(View.VISIBLE, Robo.views(act.window.decorView).filterIsInstance<TouchJoystickView>().single().visibility)
        Robo.click(act.window.decorView, "Cinta")
        assertEquals(View.VISIBLE, Robo.views(act.window.decorView).filterIsInstance<CassetteView>().single().visibility)
        assertNotNull(Robo.text(act.window.decorView, "Teclado"))
    }

    @Test fun physicalKeysShiftPunctuationAndShortcuts() {
        val act = Robo.launch()
        Robo.press(act, KeyEvent.KEYCODE_A)
        assertTrue(Robo.until { Robo.cells().size == 1 })
        assertFalse(Robo.isRed(Robo.cells()[0]))
        // SHIFT_LEFT is sent as its own down and up around B, which also carries META_SHIFT_ON.
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT))
        Robo.press(act, KeyEvent.KEYCODE_B, KeyEvent.META_SHIFT_ON)
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT))
        assertTrue(Robo.until { Robo.cells().size == 2 })
        assertTrue(Robo.isRed(Robo.cells()[1]))
        // Semicolon is pressed with no meta state, yet it must still produce a red cell because it
        // maps to a shifted key.
        Robo.press(act, KeyEvent.KEYCODE_SEMICOLON)     // ";" = SHIFT + X
        assertTrue(Robo.until { Robo.cells().size == 3 })
        assertTrue(Robo.isRed(Robo.cells()[2]))
        Robo.press(act, KeyEvent.KEYCODE_F1)
        assertTrue(Robo.dialog() is HelpDialog)
        Robo.dialog().dismiss()
        // Ctrl+W must open SwitchModelDialog, just as F1 opened HelpDialog.
        Robo.press(act, KeyEvent.KEYCODE_W, KeyEvent.META_CTRL_ON)
        assertTrue(Robo.dialog() is SwitchModelDialog)
        Robo.dialog().dismiss()
    }

    @Test fun gamepadButtonsSticksAndMenuKeys() {
        val act = Robo.launch()
        Robo.press(act, KeyEvent.KEYCODE_BUTTON_A)      // fire: key 0 with the cursor joystick
        assertTrue(Robo.until { Robo.cells().size == 1 })
        // A one-pointer ACTION_MOVE from SOURCE_JOYSTICK with AXIS_X at -1, fully left;
        // dispatchGenericMotionEvent must report it handled.
        val stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
            arrayOf(MotionEvent.PointerProperties().apply { id = 0 }),
            arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, -1f) }),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)
        assertTrue(act.dispatchGenericMotionEvent(stick))
        assertTrue(Robo.until { Robo.cells().size == 2 })
        // Focus is returned to the screen before each of BACK, MENU and BUTTON_MODE, and each
        // press must move focus onto the Archivo label.
        Robo.keyMode(act)
        for (code in listOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BUTTON_MODE)) {
            act.focusScreen()
            Robo.press(act, code)
            assertTrue(Robo.text(act.window.decorView, "Archivo")!!.isFocused)
        }
        act.focusScreen()
        Robo.press(act, KeyEvent.KEYCODE_BUTTON_SELECT)
        assertEquals(View.VISIBLE, Robo.views(act.window.decorView).filterIsInstance<ZX81KeyboardView>().single().visibility)
    }

    @Test fun fullscreenHidesBarsAndATapAtTheTopShowsTheMenus() {
        val act = Robo.launch()
        val bar = Robo.views(act.window.decorView).filterIsInstance<MenuBar>().single()
        Robo.press(act, KeyEvent.KEYCODE_F11)
        assertEquals(View.GONE, bar.visibility)
        assertNull(Robo.textContaining(act.window.decorView, "Velocidad")?.takeIf { it.isShown })
        // A touch at y = 5, near the top of the screen view, must bring the menu bar back; leaving
        // fullscreen from the menu must also show the status line again.
        touch(screen(act), MotionEvent.ACTION_DOWN, 400f, 5f)
        assertEquals(View.VISIBLE, bar.visibility)
        Robo.menu(act, "Ver", "Pantalla completa")
        assertEquals(View.VISIBLE, bar.visibility)
        assertNotNull(Robo.textContaining(act.window.decorView, "Velocidad")?.takeIf { it.isShown })
    }

    @Test fun eachCoreMessageShowsAsAToast() {
        Robo.launch()
        // The toast record is reset first, so only messages that follow this boot can satisfy the
        // check.
        ShadowToast.reset()
        Robo.core { Native.boot() }
        assertTrue(Robo.until { ShadowToast.showedToast("Timex Sinclair 1500 16K") })
    }
}
