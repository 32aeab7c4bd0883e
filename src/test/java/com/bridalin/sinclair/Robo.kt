package com.bridalin.sinclair

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Test helpers: start the app past its intro, drive menus and keys, read the core's state. */
object Robo {
    /**
     * MainActivity started as the launcher does, past its intro, on a freshly booted core with no
     * tape; fresh: first as on a new install (the objects and the preferences outlive a test).
     */
    fun launch(fresh: Boolean = true): MainActivity {
        if (fresh) {
            RuntimeEnvironment.getApplication().getSharedPreferences("ajustes", 0).edit().clear().commit()
            Library.clearCurrent()
        }
        MenuPopup.dismissAll()
        DialogTracker.count = 0
        Emulator.userPaused = false
        Emulator.menuPaused = false
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(2700)
        core { Native.tapeEject(); Settings.applyCoreOptions(); Native.boot(); RemapStore.applyForCurrent() }
        Emulator.clearTyping()
        run(300)
        ShadowToast.reset()   // what an earlier test's core still reported
        return act
    }

    /** Lets the emulator thread run for ms while the main looper follows it. */
    fun run(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) { Thread.sleep(50); looper.idleFor(Duration.ofMillis(50)); left -= 50 }
    }

    /** Waits until cond holds (at most 6 s). */
    fun until(cond: () -> Boolean): Boolean {
        repeat(120) { if (cond()) return true; run(50) }
        return cond()
    }

    /** Runs f on the emulator thread and returns its result. */
    fun <T> core(f: () -> T): T {
        val r = CompletableFuture<T>()
        Emulator.post { r.complete(f()) }
        return r.get(5, TimeUnit.SECONDS)
    }

    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    fun text(root: View, s: String): TextView? = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == s }
    fun textContaining(root: View, s: String): TextView? = views(root).filterIsInstance<TextView>().firstOrNull { it.text.contains(s) }

    /** Clicks the clickable view that holds the text. */
    fun click(root: View, s: String) {
        var v: View? = text(root, s) ?: error("no \"$s\" on screen")
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun popup(): View = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    /** Opens a menu title and clicks each item of the path in the popups. */
    fun menu(act: MainActivity, vararg path: String) {
        click(act.window.decorView, path[0])
        for (p in path.drop(1)) click(popup(), p)
    }
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    fun dialogView(): View = dialog().window!!.decorView
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Out of touch mode, as a key press on a device leaves it. */
    fun keyMode(act: MainActivity) { act.window.decorView.viewRootImpl.touchModeChanged(false); shadowOf(Looper.getMainLooper()).idle() }
    fun key(target: View, code: Int, down: Boolean, meta: Int = 0) {
        target.dispatchKeyEvent(KeyEvent(0, 0, if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, code, 0, meta))
        shadowOf(Looper.getMainLooper()).idle()
    }
    fun press(act: MainActivity, code: Int, meta: Int = 0) {
        act.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta))
        run(150)
        act.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Colours of the key cells that the stand-in core paints on its paper, one per key typed. */
    fun cells(): List<Int> {
        val b = Emulator.snapshotBitmap() ?: return emptyList()
        val bx = (b.width - 256) / 2; val by = (b.height - 192) / 2
        return (0 until 16).flatMap { r -> (0 until 32).map { c -> b.getPixel(bx + c * 8 + 1, by + r * 8 + 1) } }.filter { it != Color.WHITE }
    }
    fun isRed(c: Int) = Color.red(c) > 128 && Color.green(c) < 64

    fun file(name: String, bytes: ByteArray): File =
        File(RuntimeEnvironment.getApplication().cacheDir, "in/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    fun program(name: String, size: Int = 300) = file(name, ByteArray(size) { (it * 7).toByte() })

    fun screenshot(root: View, file: File): Bitmap {
        val b = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(b))
        file.parentFile?.mkdirs()
        file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return b
    }
}
