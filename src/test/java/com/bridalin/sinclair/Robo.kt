package com.bridalin.sinclair

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Test helpers: start the app past its intro, let the emulator thread run, find views, screenshot. */
object Robo {
    fun launch(): MainActivity {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(2700)
        return act
    }

    /** Lets the emulator thread run for ms while the main looper follows it. */
    fun run(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) { Thread.sleep(50); looper.idleFor(Duration.ofMillis(50)); left -= 50 }
    }

    /** Waits until cond holds (at most 5 s). */
    fun until(cond: () -> Boolean): Boolean {
        repeat(100) { if (cond()) return true; run(50) }
        return cond()
    }

    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun text(root: View, s: String): TextView? = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == s }
    fun textContaining(root: View, s: String): TextView? = views(root).filterIsInstance<TextView>().firstOrNull { it.text.contains(s) }

    fun screenshot(root: View, file: File): Bitmap {
        val b = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(b))
        file.parentFile?.mkdirs()
        file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return b
    }
}
