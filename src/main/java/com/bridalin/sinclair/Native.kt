/*
 * Binds Kotlin to the native library "satplay": every emulator operation (setup, media, frame and
 * audio transfer, key input, save states, tape control, options) is an external function, so all
 * emulator state lives in native code. The object initializer loads the library on first use, but
 * the JOY_ values are compile-time constants inlined at call sites, so reading them alone does not
 * load it.
 */
package com.bridalin.sinclair

import android.graphics.Bitmap

/** All JNI entry points. */
object Native {
    /**
     * If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError here, and the
     * first call into Native fails.
     */
    init { System.loadLibrary("satplay") }

    @JvmStatic external fun init(systemDir: String): Int
    @JvmStatic external fun insert(data: ByteArray, ext: String): Int
    @JvmStatic external fun boot(): Int
    @JvmStatic external fun runFrame()
    @JvmStatic external fun copyFrame(bmp: Bitmap): Boolean
    @JvmStatic external fun frameSize(): Int
    @JvmStatic external fun frameSerial(): Int
    @JvmStatic external fun takeAudio(buf: ShortArray): Int
    @JvmStatic external fun setKey(id: Int, down: Boolean)
    @JvmStatic external fun model(): Int
    @JvmStatic external fun ram(): Int
    @JvmStatic external fun fastLoading(): Boolean
    @JvmStatic external fun stateSave(): ByteArray
    @JvmStatic external fun stateLoad(data: ByteArray): Int
    @JvmStatic external fun stateInfo(data: ByteArray): Int
    @JvmStatic external fun tapePresent(): Boolean
    @JvmStatic external fun tapePlaying(): Boolean
    @JvmStatic external fun tapeBlocks(): String
    @JvmStatic external fun tapeBlockCount(): Int
    @JvmStatic external fun tapeCurrentBlock(): Int
    @JvmStatic external fun tapeSelectBlock(n: Int): Int
    @JvmStatic external fun tapePlay(): Int
    @JvmStatic external fun tapeStop(): Int
    @JvmStatic external fun tapeRewind(): Int
    @JvmStatic external fun tapeEject(): Int
    @JvmStatic external fun takeMessage(): String
    @JvmStatic external fun fps(): Double
    @JvmStatic external fun setOption(key: String, value: String)
    @JvmStatic external fun releaseAll()

    // Joypad button ids.
    const val JOY_B = 0; const val JOY_Y = 1; const val JOY_SELECT = 2; const val JOY_START = 3
    /**
     * The ids run from 0 to 15, one for each slot of the 16-entry cache array that RemapStore
     * indexes by these values.
     */
    const val JOY_UP = 4; const val JOY_DOWN = 5; const val JOY_LEFT = 6; const val JOY_RIGHT = 7
    const val JOY_A = 8; const val JOY_X = 9; const val JOY_L = 10; const val JOY_R = 11
    const val JOY_L2 = 12; const val JOY_R2 = 13; const val JOY_L3 = 14; const val JOY_R3 = 15
}
