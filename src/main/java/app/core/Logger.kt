package app.core

import android.util.Log

object Logger {

    // Set by the app; every tagged line also goes to this file when it is set
    var debugLogFileWriter: DebugLogFileWriter? = null

    fun tag(tag: String): TaggedLogger = TaggedLogger(tag)

    class TaggedLogger (tag: String) {

        private val tag: String = tag

        fun debug(message: String) {
            // Logcat gets the line even when no file writer is set.
            Log.d(tag, message)
            // The file line carries the tag as a prefix, e.g. "EventTracker: login".
            debugLogFileWriter?.log("$tag: $message")
        }
    }
}
