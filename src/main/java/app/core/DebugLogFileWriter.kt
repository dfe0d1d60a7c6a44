/*
 * Appends debug messages to a log file from background coroutines and keeps the file below a size
 * limit. Each log call launches a coroutine that takes the mutex and then does one of two things:
 * while isQueueing is set, it adds the message to pendingLines; otherwise it switches to the
 * injected dispatcher, writes any queued lines, appends the message and trims the file. Trimming
 * copies the file, minus its first maxLineCount lines, into a temp file that replaces the
 * original. Holding the mutex means only one coroutine appends or rewrites the file at a time.
 * Every failure is printed and then ignored.
 */
package app.core

import java.io.File
import java.io.IOException
import java.util.LinkedList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DebugLogFileWriter (debugLogFile: File, ioDispatcher: CoroutineDispatcher) {

    private val ioDispatcher: CoroutineDispatcher = ioDispatcher
    private val logFile = debugLogFile
    /**
     * Compared against File.length(), so this is a byte count, and trimming starts once the file
     * reaches 1000000 bytes.
     */
    private val maxFileSize = 1000000
    private val maxLineCount = 250
    private var isQueueing = false
    private val mutex = Mutex()
    private val pendingLines = LinkedList<String>()

    companion object {
        // Writes queued lines oldest first and trims after each one. A failed line is printed and
        // skipped rather than requeued.
        private fun drainQueue(writer: DebugLogFileWriter) = with(writer) {
            try {
                while (pendingLines.isNotEmpty()) {
                    val line = pendingLines.poll()
                    try {
                        logFile.appendText(line + "\n")
                        trimFile()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Makes sure the parent directories and the file exist before the first append. createNewFile
     * leaves an existing file and its contents alone.
     */
    init {
        try {
            logFile.parentFile?.mkdirs()
            logFile.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Trims the log file once it has reached the maximum size
     */
    private fun trimFile() {
        try {
            if (logFile.length() < maxFileSize) return

            val startLine = maxOf(0, maxLineCount)
            val tempFile = File(logFile.parent, "temp_${logFile.name}")

            // Process the file line by line into the temp file
            logFile.bufferedReader().use { reader ->
                tempFile.bufferedWriter().use { writer ->
                    reader.lineSequence().drop(startLine)
                        .forEach { line ->
                            writer.write(line)
                            writer.newLine()
                        }
                }
            }

            if (!logFile.delete()) throw IOException("Failed to delete original file")
            if (!tempFile.renameTo(logFile)) throw IOException("Failed to rename temp file")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Log a message to the file
     */
    fun log(logMessage: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                mutex.withLock {
                    if (isQueueing) {
                        pendingLines.offer(logMessage)
                    } else {
                        // The mutex is still held here, so the drain, append and trim run as one
                        // unit with respect to other log calls.
                        withContext(ioDispatcher) {
                            try {
                                // Queued lines are flushed first, so they land in the file before
                                // this newer message.
                                drainQueue(this@DebugLogFileWriter)
                                logFile.appendText("$logMessage\n")
                                trimFile()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
