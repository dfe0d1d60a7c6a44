/*
 * Sends one verification form asynchronously and reports the outcome through the caller's
 * VerificationResponse. verify builds a POST to the fixed URL with the appKey header and hands it
 * to OkHttp's queue, then returns at once. A JSONObject from a 2xx answer goes to onSuccess.
 * Transport errors, non-2xx codes and unparsable bodies go to onFailure as text.
 */
package app.core

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class ApiServiceImpl (verificationUrl: String) : ApiService {

    private val verificationUrl: String = verificationUrl
    /**
     * One client per instance, so every verify call on it shares the same connection pool and
     * dispatcher threads.
     */
    private val client = OkHttpClient()

    override fun verify(verificationResponse: VerificationResponse, requestBuilder: FormBody.Builder, appKey: String) {
        val request = Request.Builder()
            .url(verificationUrl)
            .header("appKey", appKey)
            .post(requestBuilder.build())
            .build()
        // Both callbacks run on OkHttp's own threads, not the caller's, so VerificationResponse
        // implementations must not assume the calling thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                verificationResponse.onFailure(e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                // A JSONObject on a 2xx answer with a JSON body, else the reason of the failure
                val answer: Any = try {
                    // use closes the response even when parsing throws; a body that is not a JSON
                    // object makes JSONObject throw, and a 500 gives "HTTP 500".
                    response.use { if (it.isSuccessful) JSONObject(it.body!!.string()) else "HTTP ${it.code}" }
                } catch (e: Exception) {
                    e.toString()
                }
                if (answer is JSONObject) verificationResponse.onSuccess(answer) else verificationResponse.onFailure(answer.toString())
            }
        })
    }
}
