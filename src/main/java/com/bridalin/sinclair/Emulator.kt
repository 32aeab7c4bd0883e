/*
 * Runs the emulator core on one dedicated thread and connects it to the Android UI and audio.
 * Other threads only set volatile flags, queue commands with post, or change input state under
 * inLock. The loop runs those commands, turns the input into per-frame key presses in applyInput,
 * runs core frames through Native and hands the results back. Frames pass through a two-bitmap
 * swap guarded by frameLock, audio goes to an AudioTrack whose blocking write paces the loop, and
 * every listener callback is posted to the main looper. Commands queued with post only run once
 * start has launched the loop.
 */
package com.bridalin.sinclair

import android.graphics.Bitmap
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The core thread: owns the JNI calls (single-threaded), runs frames as fast
 * as real time allows, feeds audio, publishes the frame, and drains commands
 * queued from other threads.
 */
object Emulator {

    /**
     * Every callback is delivered by a post to the main looper, so implementations run on the UI
     * thread and not on the emulator thread.
     */
    interface Listener {
        fun onFrame()                      // on the UI thread
        fun onStatus(s: Status)
        fun onCoreMessage(msg: String)
    }

    /**
     * Built by publishStatus. While paused, speedPct and cpuPct are 0. Without a tape, block is -1
     * and blocks is 0.
     */
    data class Status(
        val speedPct: Int, val cpuPct: Int, val machine: String, val modelIdx: Int,
        val tapePresent: Boolean, val tapePlaying: Boolean, val fastLoading: Boolean,
        val block: Int, val blocks: Int, val paused: Boolean, val tapeSeconds: Int
    )

    /**
     * Read only inside runnables posted to the main looper, when each callback is delivered.
     */
    var listener: Listener? = null
    /**
     * If any one of the three pause flags is set, no frames run and the audio track is paused.
     */
    @Volatile var userPaused = false
    @Volatile var lifecyclePaused = false
    @Volatile var menuPaused = false
    /**
     * Only sets the track volume to 0; frames still run and samples are still written.
     */
    @Volatile var muted = false
    /**
     * Set once boot has finished, including the fallback boot with model 0.
     */
    @Volatile var booted = false

    private var thread: Thread? = null
    @Volatile private var running = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds commands from post. They run in FIFO order on the emulator thread at the start of each
     * loop pass, so they can make Native calls.
     */
    private val queue = ConcurrentLinkedQueue<Runnable>()

    fun post(r: () -> Unit) { queue.add(Runnable(r)) }
    private fun ui(r: () -> Unit) { main.post(r) }

    fun start(systemDir: String) {
        if (running) return
        running = true
        thread = Thread({ loop(systemDir) }, "SinclairEmu").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    // ----- input state (applied at frame boundaries) -----

    private val inLock = Any()
    /**
     * Reference count for each key index 0..39, so a key pressed from two sources stays down until
     * both release it.
     */
    private val keyRefs = IntArray(40)
    /**
     * One joystick bit mask per SRC_ constant; the mask in effect is their OR.
     */
    private val joySources = IntArray(4)

    /** Minimum press duration (frames) for keys and joystick bits. */
    private const val MIN_HOLD = 3L
    /**
     * Frame at which each key went from no references to one, used by the MIN_HOLD check in
     * applyInput.
     */
    private val keyDownAt = LongArray(40)
    /**
     * Last state sent to Native.setKey for each key; setKey is only called when this changes.
     */
    private val keySent = BooleanArray(40)

    private val joyDownAt = LongArray(16)
    /**
     * Joystick mask applied on the previous frame, including bits kept alive by MIN_HOLD.
     */
    private var joyHeld = 0
    /**
     * Incremented once per core frame on the emulator thread; press timestamps are compared
     * against it.
     */
    @Volatile var frameCounter = 0L
        private set
    private val joyKeyWant = BooleanArray(40)

    /**
     * Each entry is either a combo of key indices, or a single element holding minus a frame
     * count, which means wait.
     */
    private val typing = ConcurrentLinkedQueue<IntArray>()   // combos; negative first = wait
    private var typingCur: IntArray? = null
    private var typingPhase = 0
    private var typingWait = 0

    /**
     * Out-of-range indices are ignored. The press frame is recorded only on the first reference,
     * so a second press does not extend the minimum hold.
     */
    fun keyDown(k: Int) {
        if (k !in 0..39) return
        synchronized(inLock) {
            if (keyRefs[k] == 0) keyDownAt[k] = frameCounter
            keyRefs[k]++
        }
    }
    fun keyUp(k: Int) {
        if (k !in 0..39) return
        synchronized(inLock) { if (keyRefs[k] > 0) keyRefs[k]-- }
    }
    /**
     * Keys still inside their MIN_HOLD window are released by applyInput once the window ends.
     */
    fun releaseAllInput() { synchronized(inLock) { keyRefs.fill(0); joySources.fill(0) } }

    const val SRC_KEYS = 0
    const val SRC_AXES = 1
    const val SRC_TOUCH = 2
    const val SRC_OSD = 3

    fun setJoy(source: Int, mask: Int) {
        synchronized(inLock) {
            // Only bits that become newly set in the combined mask get a press frame. Example:
            // another source holds 0b0001 and this one goes from 0 to 0b0011; before is 0b0001,
            // after is 0b0011, newBits is 0b0010, so only joyDownAt[1] is stamped.
            val before = joySources.fold(0) { a, s -> a or s }
            joySources[source] = mask
            val after = joySources.fold(0) { a, s -> a or s }
            val newBits = after and before.inv()
            for (i in 0 until 16) if (newBits and (1 shl i) != 0) joyDownAt[i] = frameCounter
        }
    }

    // ----- typing -----

    fun typeText(text: String) {
        for (c in text) {
            // Characters that KeyMap cannot map give an empty array and are dropped.
            val keys = KeyMap.charToKeys(c)
            if (keys.isNotEmpty()) typing.add(keys)
        }
    }
    fun typeCombo(keys: IntArray) { typing.add(keys) }
    fun typeWait(frames: Int) { typing.add(intArrayOf(-frames)) }
    fun clearTyping() {
        typing.clear()
        // A combo still held lets go of its keys, which would otherwise stay pressed.
        typingCur?.let { cur -> if (cur[0] >= 0 && typingPhase < 5) cur.forEach { keyUp(it) } }
        typingCur = null
    }

    // ----- frame double buffer -----

    private val frameLock = Any()
    /**
     * front is the last complete frame and is read only under frameLock. back is filled by the
     * emulator thread outside the lock and then swapped in.
     */
    private var front: Bitmap? = null
    private var back: Bitmap? = null

    fun snapshotBitmap(): Bitmap? = synchronized(frameLock) {
        // Returns an immutable copy that stays valid after later swaps; returns null before the
        // first frame.
        front?.copy(Bitmap.Config.RGB_565, false)
    }

    /**
     * Run [block] while the displayed frame cannot be swapped. Block runs under frameLock, so the
     * emulator thread's swap waits until it returns.
     */
    fun <T> withFrame(block: (Bitmap?) -> T): T = synchronized(frameLock) { block(front) }

    // ----- core loop -----

    private fun loop(systemDir: String) {
        // Setup order is init, push settings, then boot. A nonzero boot result resets the model to
        // index 0, reapplies the options and boots again.
        Native.init(systemDir)
        Settings.applyCoreOptions()
        if (Native.boot() != 0) {                  // saved model invalid → default
            Settings.setModel(0)
            Settings.applyCoreOptions()
            Native.boot()
        }
        booted = true
        RemapStore.applyForCurrent()

        val sampleRate = 44100
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer is the larger of the platform minimum and 6 * 882 * 4 = 21168 bytes. If
        // construction throws, track is null and the loop paces itself by the core frame rate
        // instead.
        var track: AudioTrack? = try {
            AudioTrack(
                AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 6 * 882 * 4),
                AudioTrack.MODE_STREAM).apply { play() }
        } catch (e: Exception) { null }

        val audio = ShortArray(sampleRate)           // 0.5 s of stereo frames
        val tmp = ShortArray(audio.size)
        var lastStatus = SystemClock.elapsedRealtime()
        var busyNanos = 0L
        var framesThisSec = 0
        var nextNanos = SystemClock.elapsedRealtimeNanos()
        var lastVolume = -1f
        // Tracks whether the track is playing, so pause/flush and play are each issued once per
        // transition.
        var trackPlaying = true

        while (running) {
            // drain commands; one failing command must not stop the loop
            while (true) {
                val cmd = queue.poll() ?: break
                try { cmd.run() } catch (t: Throwable) { t.printStackTrace() }
            }

            if (userPaused || lifecyclePaused || menuPaused) {
                if (track != null && trackPlaying) {
                    // Flushing drops queued samples, so stale sound does not play after resume.
                    track.pause(); track.flush()
                    trackPlaying = false
                }
                SystemClock.sleep(15)
                // keep reporting status while paused
                val now = SystemClock.elapsedRealtime()
                if (now - lastStatus > 400) {
                    publishStatus(0, 0, true)
                    lastStatus = now; busyNanos = 0; framesThisSec = 0
                }
                nextNanos = SystemClock.elapsedRealtimeNanos()   // no catch-up burst on resume
                continue
            }
            if (track != null && !trackPlaying) { track.play(); trackPlaying = true }

            val speed = Settings.speed                // 0 = turbo
            val stepStart = SystemClock.elapsedRealtimeNanos()
            var last = 0

            val turbo = speed == 0
            // Speed 0 is turbo and 200 runs two core frames per pass; any other value runs one.
            val dur = if (speed == 200) 2 else 1   // two core frames per cycle at 200
            var n = 0
            while (true) {
                // Input is applied before every core frame, so MIN_HOLD and typing phases count
                // core frames even when one pass runs several.
                applyInput()
                Native.runFrame()
                frameCounter++
                n++
                if (Native.tapePlaying()) tapeFrames++
                val got = Native.takeAudio(tmp)
                // last holds the sample count of the most recent frame in this pass that returned
                // audio, and stays 0 if none did.
                if (got > 0) { System.arraycopy(tmp, 0, audio, 0, got); last = got }
                // turbo runs frames for up to 14 ms (or 30 frames) per step
                val done = if (turbo) SystemClock.elapsedRealtimeNanos() - stepStart > 14_000_000L || n >= 30
                    else n >= dur
                if (done) break
            }

            // Only time spent running frames is added to busyNanos, which becomes the CPU figure.
            busyNanos += SystemClock.elapsedRealtimeNanos() - stepStart
            framesThisSec += n

            publishFrame()

            // no sound in turbo
            val vol = if (Settings.sound && !muted && !turbo) 1f else 0f
            if (track != null && vol != lastVolume) {
                track.setStereoVolume(vol, vol); lastVolume = vol
            }
            // Pace: with audio the track write sets the rate; without it, sleep to
            // the core's frame clock; turbo not at all.
            if (track != null && !turbo && last > 0) {
                // The write blocks while the track buffer is full, which sets the rate. The
                // deadline is reset so that a later switch to sleep pacing starts from now.
                track.write(audio, 0, last)
                nextNanos = SystemClock.elapsedRealtimeNanos()
            } else if (!turbo) {
                // Example: at 50 fps each frame adds 20,000,000 ns to the deadline.
                nextNanos += (1_000_000_000.0 / Native.fps()).toLong()
                val wait = nextNanos - SystemClock.elapsedRealtimeNanos()
                // Example: a wait of 5,500,000 ns sleeps 5 ms plus 500,000 ns. Falling more than
                // 100 ms behind resets the deadline instead of running frames back to back.
                if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                else if (wait < -100_000_000) nextNanos = SystemClock.elapsedRealtimeNanos()
            }

            // An empty string means no message; any other text is forwarded to the UI thread.
            Native.takeMessage().takeIf { it.isNotEmpty() }?.let { msg ->
                ui { listener?.onCoreMessage(msg) }
            }

            val now = SystemClock.elapsedRealtime()
            if (now - lastStatus >= 400) {
                val elapsedSec = (now - lastStatus) / 1000.0
                // Example: 25 frames in 0.5 s at 50 fps gives 25 / 0.5 / 50 = 1.0, reported as
                // 100.
                val speedNow = framesThisSec / elapsedSec / Native.fps()
                // CPU = emulation time per real second
                val cpu = (busyNanos / 1e9 / elapsedSec * 100).toInt().coerceIn(0, 100)
                publishStatus((speedNow * 100).toInt(), cpu, false)
                lastStatus = now; busyNanos = 0; framesThisSec = 0
            }
        }
        track?.release()
    }

    /** Frames run while the tape was playing. */
    private var tapeFrames = 0L
    private var lastTapeBlock = -1
    /**
     * Posted, so the reset happens on the emulator thread, which is the thread that increments
     * tapeFrames.
     */
    fun resetTapeCounter() { post { tapeFrames = 0 } }

    private fun publishStatus(speedPct: Int, cpuPct: Int, paused: Boolean) {
        // All values are read from Native on the emulator thread; only the finished Status is
        // posted to the UI.
        val present = Native.tapePresent()
        val status = Status(
            speedPct, cpuPct,
            Models.short(Models.indexOf(Native.model(), Native.ram())),
            Models.indexOf(Native.model(), Native.ram()),
            present, Native.tapePlaying(), Native.fastLoading(),
            if (present) Native.tapeCurrentBlock() else -1,
            if (present) Native.tapeBlockCount() else 0,
            paused, (tapeFrames / maxOf(Native.fps().toInt(), 1)).toInt())
        ui { listener?.onStatus(status) }
    }

    private fun publishFrame() {
        val size = Native.frameSize()
        // Width is packed in the high 16 bits and height in the low 16; for example, (256 shl 16)
        // or 192 gives 256 x 192. A zero dimension publishes nothing.
        val w = size ushr 16
        val h = size and 0xffff
        if (w <= 0 || h <= 0) return
        var b = back
        // The back bitmap is reused and only reallocated when the frame size changes.
        if (b == null || b.width != w || b.height != h) {
            b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
            back = b
        }
        // On a failed copy, front and back stay as they were and no onFrame is sent.
        if (!Native.copyFrame(b)) return
        // After the swap, the old front becomes back and is overwritten on the next frame, so
        // readers must hold frameLock or copy it.
        synchronized(frameLock) { val t = front; front = b; back = t }
        ui { listener?.onFrame() }
    }

    // ----- per-frame input application (emulator thread) -----

    private var joySent = -1

    /** Bit i of the pad mask → key indices, from the user's remap or the joystick type's defaults. */
    private fun joyToKeys(m: Int, out: BooleanArray) {
        out.fill(false)
        if (m == 0) return
        // A remap cached for a bit replaces the defaults entirely. Without a remap, type 0 maps no
        // direction or fire bit. Types 1 and 2 use the same key indices, with 2 adding
        // KeyMap.SHIFT. Type 3 has its own set. JOY_L and JOY_R map to ENTER and SPACE under every
        // type.
        val joystick = Settings.joystick
        for (i in 0 until 16) if (m and (1 shl i) != 0) {
            val remapped = RemapStore.cached(i)
            if (remapped != null) {
                for (k in remapped) out[k] = true
            } else {
                val keys = when (i) {
                    // JOY_B is treated the same as JOY_UP.
                    Native.JOY_B, Native.JOY_UP -> when (joystick) {
                        1 -> intArrayOf(23)
                        2 -> intArrayOf(KeyMap.SHIFT, 23)
                        3 -> intArrayOf(10)
                        else -> intArrayOf()
                    }
                    Native.JOY_DOWN -> when (joystick) {
                        1 -> intArrayOf(24)
                        2 -> intArrayOf(KeyMap.SHIFT, 24)
                        3 -> intArrayOf(5)
                        else -> intArrayOf()
                    }
                    Native.JOY_LEFT -> when (joystick) {
                        1 -> intArrayOf(19)
                        2 -> intArrayOf(KeyMap.SHIFT, 19)
                        3 -> intArrayOf(26)
                        else -> intArrayOf()
                    }
                    Native.JOY_RIGHT -> when (joystick) {
                        1 -> intArrayOf(22)
                        2 -> intArrayOf(KeyMap.SHIFT, 22)
                        3 -> intArrayOf(25)
                        else -> intArrayOf()
                    }
                    Native.JOY_Y, Native.JOY_A, Native.JOY_X -> when (joystick) {
                        0 -> intArrayOf()
                        3 -> intArrayOf(KeyMap.SPACE)
                        else -> intArrayOf(20)
                    }
                    Native.JOY_L -> intArrayOf(KeyMap.ENTER)
                    Native.JOY_R -> intArrayOf(KeyMap.SPACE)
                    else -> intArrayOf()
                }
                for (k in keys) out[k] = true
            }
        }
    }

    private fun applyInput() {
        synchronized(inLock) {
            val src = joySources.fold(0) { a, b -> a or b }
            // Bits released before they were held MIN_HOLD frames stay pressed
            // until they have been.
            var m = src
            // Example: a bit pressed at frame 100 and released by frame 101 stays set while
            // frameCounter - 100 < 3, so it is held through frame 102 and dropped at 103.
            for (b in 0 until 16) if ((1 shl b) and m.inv() and joyHeld != 0 &&
                frameCounter - joyDownAt[b] < MIN_HOLD) m = m or (1 shl b)
            joyHeld = m
            joyToKeys(m, joyKeyWant)
            for (k in 0 until 40) {
                // A key is down if the joystick wants it, if it still has references, or if it was
                // sent down fewer than MIN_HOLD frames after its press.
                val down = joyKeyWant[k] ||
                    (keyRefs[k] > 0 || (keySent[k] && frameCounter - keyDownAt[k] < MIN_HOLD))
                if (down != keySent[k]) { Native.setKey(k, down); keySent[k] = down }
            }
        }
        // typing state machine
        val cur = typingCur
        if (cur == null) {
            val next = typing.poll() ?: return
            // A wait entry presses nothing and ends once typingPhase reaches typingWait.
            if (next.size == 1 && next[0] < 0) { typingWait = -next[0]; typingCur = next; typingPhase = 0 }
            else { typingCur = next; typingPhase = 0; next.forEach { keyDown(it) } }
        } else if (cur.size == 1 && cur[0] < 0) {
            if (++typingPhase >= typingWait) typingCur = null
        } else {
            // keyDown goes through keyRefs, so a combo reaches the core at the next applyInput.
            // Keys are released at phase 5, and the next entry is taken on the frame after phase
            // reaches 10.
            if (++typingPhase == 5) cur.forEach { keyUp(it) }
            if (typingPhase >= 10) typingCur = null
        }
    }
}
