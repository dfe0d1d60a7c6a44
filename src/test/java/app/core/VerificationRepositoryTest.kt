/*
 * Runs VerificationRepository under Robolectric against a MockWebServer, with a real
 * ApiServiceImpl and a VerificationAccessToCoreImpl rooted in a temporary folder. The callback
 * puts each answer into a blocking queue, a JSONObject on success or a reason string on failure,
 * so tests can wait for the asynchronous result. sentFields decodes the form body the server
 * received. The tests cover a new session's body, stored payloads for known session ids, the
 * no-network path and a server error.
 */
package app.core

import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VerificationRepositoryTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val server = MockWebServer()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val answers = LinkedBlockingQueue<Any>()
    private val callback = object : VerificationResponse {
        override fun onSuccess(response: JSONObject) { answers.put(response) }
        override fun onFailure(reason: String) { answers.put(reason) }
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Logger is a process-wide singleton, so its writer is cleared to keep later tests from
        // writing into this test's deleted temporary folder.
        Logger.debugLogFileWriter = null
    }

    private fun repository() = VerificationRepository(context, VerificationRequestBody(mapOf("platform" to "android")),
        ApiServiceImpl(server.url("/verify").toString()), VerificationAccessToCoreImpl(folder.root.path))

    private fun start(sessionId: String?, repository: VerificationRepository = repository()) {
        repository.startVerification(callback, "key1", sessionId)
    }

    private fun sentFields(): Map<String, String> {
        // Waits up to five seconds; a null result means nothing was sent, and the !! turns that
        // into a test failure.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("key1", request.getHeader("appKey"))
        // Splits the url-encoded form body, for example "platform=android&appKey=key1", into pairs
        // and decodes each part after splitting.
        return request.body.readUtf8().split("&").associate {
            val (key, value) = it.split("=").map { part -> URLDecoder.decode(part, "UTF-8") }
            key to value
        }
    }

    @Test
    fun newSessionSendsBodyAppKeyAndPendingCountsAndGetsTheAnswer() {
        // Two session files, one in a subfolder, give a recursive count of 2; c.mp4 gives one
        // video and d.txt counts as neither.
        folder.newFile("a.session")
        folder.newFolder("sub")
        folder.newFile("sub/b.session")
        folder.newFile("c.mp4")
        folder.newFile("d.txt")
        val logFile = File(folder.root, "debug.log")
        Logger.debugLogFileWriter = DebugLogFileWriter(logFile, Dispatchers.IO)
        server.enqueue(MockResponse().setBody("{\"status\":\"ok\"}"))
        start(null)
        assertEquals(mapOf("platform" to "android", "appKey" to "key1", "sessionsPendingOnDevice" to "2",
            "videosPendingOnDevice" to "1"), sentFields())
        assertEquals("ok", (answers.poll(5, TimeUnit.SECONDS) as JSONObject).getString("status"))
        awaitLines(logFile) { lines -> lines.any { it.contains("pendingSessionCount=2") } }
    }

    @Test
    fun oldSessionSendsItsStoredPayloadAndALaterNewSessionItsBody() {
        context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE).edit()
            .putString("s1", "{\"stored\":\"yes\"}").commit()
        // One queued answer for each of the three starts below.
        repeat(3) { server.enqueue(MockResponse().setBody("{}")) }
        val repository = repository()
        start("s1", repository)
        // A known session id sends only sessionId plus the stored JSON's fields, without the base
        // body or app key field.
        assertEquals(mapOf("sessionId" to "s1", "stored" to "yes"), sentFields())
        // The same repository still sends the base body for a new session afterwards.
        start(null, repository)
        assertEquals("android", sentFields()["platform"])
        start("unknown")
        // An id with nothing stored sends just its sessionId.
        assertEquals(mapOf("sessionId" to "unknown"), sentFields())
    }

    @Test
    fun withoutNetworkNothingIsSentAndTheDebugLogSaysSo() {
        val logFile = File(folder.root, "debug.log")
        Logger.debugLogFileWriter = DebugLogFileWriter(logFile, Dispatchers.IO)
        // A null active network makes isNetworkAvailable return false.
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        start(null)
        awaitLines(logFile) { lines -> lines.any { it.contains("could not start verification: no internet") } }
        // Checked only after the log line appears, so the no-network branch has already run.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun serverErrorReachesTheFailureMember() {
        server.enqueue(MockResponse().setResponseCode(500))
        start(null)
        // ApiServiceImpl reports a non-2xx answer as "HTTP 500", which reaches onFailure.
        assertTrue(answers.poll(5, TimeUnit.SECONDS).toString().contains("500"))
    }
}
