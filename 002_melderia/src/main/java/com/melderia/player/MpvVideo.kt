package com.melderia.player

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.roundToInt

/**
 * mpv's software render API (vo=libmpv, API type "sw"): mpv draws each frame into memory on a
 * thread of its own and the frame is read back for the Compose window to draw, so overlays stay
 * on top. The size follows the surface, with the long edge capped at [maxEdge].
 */
class MpvVideo internal constructor(private val lib: LibMpv, mpv: Pointer, private val maxEdge: Int) : AutoCloseable {
    private val render: Pointer
    private val lock = Object()
    private var dirty = true
    private var closed = false
    private var wantWidth = 0
    private var wantHeight = 0

    /** The visualiser's own size, which caps the render size while it draws. */
    @Volatile var visualizerEdge: Int? = null

    private val frameLock = Any()
    private var front = ByteArray(0)
    private var frontWidth = 0
    private var frontHeight = 0
    private var frontStride = 0
    private val _frames = MutableStateFlow(0L)

    /** Counts frames read back; each change means [readFrame] holds a newer picture. */
    val frames: StateFlow<Long> = _frames.asStateFlow()

    // Parameter memory is kept in fields so it stays alive across the native calls.
    private val apiType = cString("sw")
    private val format = cString("rgb0")
    private val sizeParam = Memory(8)
    private val strideParam = Memory(Native.SIZE_T_SIZE.toLong())
    private val skipParam = Memory(4).apply { setInt(0, 1) }
    private var pixels: Memory? = null

    /** mpv must not call into the JVM for long: the callback only marks work for the render thread. */
    private val onUpdate = LibMpv.UpdateCallback { synchronized(lock) { dirty = true; lock.notifyAll() } }
    private val thread: Thread

    init {
        val ref = PointerByReference()
        val err = lib.mpv_render_context_create(ref, mpv, params(LibMpv.RENDER_API_TYPE to apiType))
        check(err >= 0) { "mpv_render_context_create: ${lib.mpv_error_string(err)}" }
        render = ref.value
        lib.mpv_render_context_set_update_callback(render, onUpdate, null)
        thread = Thread(::loop, "mpv-render").apply { isDaemon = true; start() }
    }

    /** The surface's size in pixels; 0 while none is shown (frames are then consumed undrawn). */
    fun setSize(width: Int, height: Int) = synchronized(lock) {
        wantWidth = width
        wantHeight = height
        dirty = true
        lock.notifyAll()
    }

    /** Runs [block] on the latest frame (RGBX bytes, width, height, bytes per row), or returns null before the first. */
    fun <T> readFrame(block: (ByteArray, Int, Int, Int) -> T): T? = synchronized(frameLock) {
        if (frontWidth == 0) null else block(front, frontWidth, frontHeight, frontStride)
    }

    private fun loop() {
        var lastWidth = 0
        var lastHeight = 0
        while (true) {
            val (w, h) = synchronized(lock) {
                while (!dirty && !closed) lock.wait()
                if (closed) return
                dirty = false
                wantWidth to wantHeight
            }
            val flags = lib.mpv_render_context_update(render)
            val (tw, th) = target(w, h)
            val resized = tw != lastWidth || th != lastHeight
            // A new size redraws the last frame even without a new one.
            if (flags and LibMpv.RENDER_UPDATE_FRAME == 0L && !(resized && tw > 0)) continue
            lastWidth = tw
            lastHeight = th
            if (tw == 0) lib.mpv_render_context_render(render, params(LibMpv.RENDER_SKIP_RENDERING to skipParam))
            else draw(tw, th)
        }
    }

    private fun target(w: Int, h: Int): Pair<Int, Int> {
        if (w < 2 || h < 2) return 0 to 0
        val long = maxOf(w, h)
        val scale = renderLongEdge(long, maxEdge, 0, visualizerEdge).toDouble() / long
        return (w * scale).roundToInt().coerceAtLeast(2) to (h * scale).roundToInt().coerceAtLeast(2)
    }

    private fun draw(w: Int, h: Int) {
        // Rows and the buffer start on 64-byte boundaries, as render.h asks for speed.
        val stride = (w * 4 + 63) / 64 * 64
        val size = stride * h
        val mem = pixels?.takeIf { it.size() >= size + 64L } ?: Memory(size + 64L).also { pixels = it }
        val target = mem.align(64)
        sizeParam.setInt(0, w)
        sizeParam.setInt(4, h)
        if (Native.SIZE_T_SIZE == 8) strideParam.setLong(0, stride.toLong()) else strideParam.setInt(0, stride)
        val err = lib.mpv_render_context_render(render, params(
            LibMpv.RENDER_SW_SIZE to sizeParam,
            LibMpv.RENDER_SW_FORMAT to format,
            LibMpv.RENDER_SW_STRIDE to strideParam,
            LibMpv.RENDER_SW_POINTER to target,
        ))
        if (err < 0) return
        synchronized(frameLock) {
            if (front.size < size) front = ByteArray(size)
            target.read(0, front, 0, size)
            frontWidth = w
            frontHeight = h
            frontStride = stride
        }
        _frames.value = _frames.value + 1
    }

    /** mpv_render_param[]: {int type; void* data} pairs, ended by type 0. */
    private fun params(vararg entries: Pair<Int, Pointer>): Memory {
        val p = Native.POINTER_SIZE
        val m = Memory(((entries.size + 1) * 2 * p).toLong())
        m.clear()
        entries.forEachIndexed { i, (type, data) ->
            m.setInt((i * 2 * p).toLong(), type)
            m.setPointer((i * 2 * p + p).toLong(), data)
        }
        return m
    }

    private fun cString(s: String) = Memory(s.length + 1L).apply { setString(0, s, "US-ASCII") }

    /** Stops the render thread and frees the render context; must come before the mpv core goes. */
    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            lock.notifyAll()
        }
        thread.join(5000)
        lib.mpv_render_context_set_update_callback(render, null, null)
        lib.mpv_render_context_free(render)
    }
}
