/*
 * Checks DebugLogFileWriter against real files in a temporary folder. It tests that logged lines
 * reach a file whose parent folder does not exist yet. It also tests that a file of at least a
 * million bytes drops its oldest lines on the next write. Writes run on Dispatchers.IO, so checks
 * wait through awaitLines instead of reading straight after log.
 */
package app.core

import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

// Each log call writes in a coroutine of its own: polls the file until its lines pass the check
fun awaitLines(file: File, check: (List<String>) -> Boolean): List<String> {
    val deadline = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < deadline) {
        val lines = runCatching { file.readLines() }.getOrNull()
        if (lines != null && check(lines)) return lines
        Thread.sleep(20)
    }
    throw AssertionError("log file did not get the expected lines: ${runCatching { file.readLines() }}")
}

class DebugLogFileWriterTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun loggedLinesLandInTheFileWhoseFolderIsCreated() {
        val file = File(folder.root, "logs/debug.log")
        val writer = DebugLogFileWriter(file, Dispatchers.IO)
        writer.log("first")
        writer.log("second")
        // Sorted, because the two writes may land in either order.
        awaitLines(file) { it.sorted() == listOf("first", "second") }
    }

    @Test
    fun fullFileLosesItsOldestLinesOnTheNextLog() {
        val file = folder.newFile("debug.log")
        val filler = "x".repeat(995)
        // Each line is a four-digit index, 995 filler characters and a newline, so 1000 bytes;
        // 1000 lines make exactly 1,000,000 bytes.
        file.writeText((0 until 1000).joinToString("") { "%04d$filler\n".format(it) })
        assertTrue(file.length() >= 1000000)
        DebugLogFileWriter(file, Dispatchers.IO).log("new")
        val lines = awaitLines(file) { it.lastOrNull() == "new" && it.size < 1001 }
        // 751 lines means the 750 newest old lines (0250 to 0999) plus "new"; the oldest quarter
        // was dropped.
        assertEquals(751, lines.size)
        assertEquals("0250$filler", lines.first())
    }
}
