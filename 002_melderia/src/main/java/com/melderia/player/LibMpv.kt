/*
 * Binds libmpv's client and render functions for JNA and loads the library once, lazily, on the
 * first read of instance. The constants mirror the C enum values these functions take and return.
 * useCNumbers sets the process's numeric locale through libc, which each mpv_create needs
 * beforehand.
 */
package com.melderia.player

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * libmpv's C client and render API over JNA (mpv/client.h, mpv/render.h), loaded from the
 * system: Debian's libmpv2 installs only `libmpv.so.2`, so that name is tried after "mpv".
 */
internal interface LibMpv : Library {
    /**
     * The version packs major shl 16 or minor, the form API_LOADFILE_INDEX is written in.
     */
    fun mpv_client_api_version(): Long
    fun mpv_create(): Pointer?
    fun mpv_initialize(ctx: Pointer): Int
    fun mpv_terminate_destroy(ctx: Pointer)
    fun mpv_set_option_string(ctx: Pointer, name: String, value: String): Int
    /** [args] is passed as a NULL-terminated char**. */
    fun mpv_command(ctx: Pointer, args: Array<String>): Int
    fun mpv_set_property_string(ctx: Pointer, name: String, value: String): Int
    /**
     * The returned string is allocated by mpv and must be given back through mpv_free.
     */
    fun mpv_get_property_string(ctx: Pointer, name: String): Pointer?
    fun mpv_get_property(ctx: Pointer, name: String, format: Int, data: Pointer): Int
    fun mpv_free(data: Pointer)
    fun mpv_observe_property(ctx: Pointer, userdata: Long, name: String, format: Int): Int
    fun mpv_request_log_messages(ctx: Pointer, minLevel: String): Int
    /**
     * Blocks up to timeout seconds, a negative value waiting without limit; the returned event
     * belongs to mpv and is reused by the next call.
     */
    fun mpv_wait_event(ctx: Pointer, timeout: Double): Pointer
    /**
     * Makes a blocked mpv_wait_event return, so an event thread can be unblocked from outside.
     */
    fun mpv_wakeup(ctx: Pointer)
    fun mpv_error_string(error: Int): String

    fun mpv_render_context_create(res: PointerByReference, mpv: Pointer, params: Pointer): Int
    fun mpv_render_context_set_update_callback(ctx: Pointer, callback: UpdateCallback?, data: Pointer?)
    /**
     * Returns a bit set; RENDER_UPDATE_FRAME set in it means a new frame should be rendered.
     */
    fun mpv_render_context_update(ctx: Pointer): Long
    fun mpv_render_context_render(ctx: Pointer, params: Pointer): Int
    fun mpv_render_context_free(ctx: Pointer)

    /**
     * mpv calls this from its own thread when a new frame may be ready, so the callback must not
     * block.
     */
    fun interface UpdateCallback : Callback {
        fun invoke(data: Pointer?)
    }

    companion object {
        // mpv_format
        const val FORMAT_NONE = 0
        const val FORMAT_STRING = 1
        const val FORMAT_FLAG = 3
        const val FORMAT_INT64 = 4
        const val FORMAT_DOUBLE = 5

        // mpv_event_id
        const val EVENT_SHUTDOWN = 1
        const val EVENT_LOG_MESSAGE = 2
        const val EVENT_START_FILE = 6
        const val EVENT_END_FILE = 7
        const val EVENT_FILE_LOADED = 8
        const val EVENT_PLAYBACK_RESTART = 21
        const val EVENT_PROPERTY_CHANGE = 22

        // mpv_end_file_reason
        const val END_EOF = 0
        const val END_ERROR = 4

        // mpv_render_param_type (render.h)
        const val RENDER_API_TYPE = 1
        const val RENDER_SKIP_RENDERING = 13
        const val RENDER_SW_SIZE = 17
        const val RENDER_SW_FORMAT = 18
        const val RENDER_SW_STRIDE = 19
        const val RENDER_SW_POINTER = 20
        const val RENDER_UPDATE_FRAME = 1L

        /** loadfile gained an index argument before its options in client API 2.3 (mpv 0.38). */
        const val API_LOADFILE_INDEX = (2L shl 16) or 3L

        /** glibc's LC_NUMERIC. */
        private const val LC_NUMERIC = 1

        private interface LibC : Library {
            fun setlocale(category: Int, locale: String?): Pointer?
        }

        /**
         * Loaded only on Linux; elsewhere libc stays null and useCNumbers does nothing.
         */
        private val libc: LibC? by lazy { if (Platform.isLinux()) Native.load("c", LibC::class.java) else null }

        /** mpv_create fails unless numbers are formatted the C way; called before each mpv_create. */
        fun useCNumbers() {
            // Changes the numeric locale for the whole process, not only for mpv.
            libc?.setlocale(LC_NUMERIC, "C")
        }

        val instance: LibMpv by lazy {
            // Strings cross as UTF-8, so paths and titles with non-ASCII characters reach mpv
            // unchanged.
            val options = mapOf(Library.OPTION_STRING_ENCODING to "UTF-8")
            val names = listOf("mpv", "libmpv.so.2", "mpv-2", "libmpv-2")
            var failure: Throwable? = null
            // Tries each name in order and stops at the first that loads; only the last failure's
            // message is kept. A lazy initializer that throws runs again on the next read, so each
            // later read of instance retries every name.
            names.firstNotNullOfOrNull { name ->
                runCatching { Native.load(name, LibMpv::class.java, options) }.onFailure { failure = it }.getOrNull()
            } ?: throw UnsatisfiedLinkError("libmpv not found (Debian: libmpv2): ${failure?.message}")
        }
    }
}
