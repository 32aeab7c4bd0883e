package com.bridalin.sinclair

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start command of the README (not a test): MainActivity launched from the manifest on a
 * landscape screen with the stand-in core, optionally opening -Dopen=<file>, a few seconds of
 * emulation, the status line printed and a screenshot written to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val act = Robo.launch()
        System.getProperty("open")?.takeIf { it.isNotEmpty() }?.let { act.openLocalFile(File(it)) }
        Robo.run(4000)
        val root = act.window.decorView
        println("Estado: " + Robo.textContaining(root, "Velocidad")?.text)
        println("Aviso: " + ShadowToast.getTextOfLatestToast())
        Robo.screenshot(root, File("target/screenshot.png"))
        println("Captura: target/screenshot.png")
    }
}
