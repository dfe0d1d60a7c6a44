/*
 * Sends a verification request when the network is available. It first adds the app key and the
 * counts of session and video files found under the root directory to the JSON built from the
 * request body. It then copies every top-level key into a form body as strings. For a resumed
 * session, meaning a non-empty sessionId, it sends the session id plus the payload stored in
 * shared preferences under that id. It logs the payload, tracks a verificationStarted event and
 * passes the form builder to apiService.verify. Without network it only logs and tracks a failure
 * event.
 */
package app.core

import android.content.Context
import files.FileTypes
import java.io.File
import okhttp3.FormBody
import org.json.JSONException
import org.json.JSONObject

class VerificationRepository (context: Context, verificationRequestBody: VerificationRequestBody, apiService: ApiServiceImpl, verificationAccessToCore: VerificationAccessToCoreImpl) {

    private val context: Context = context
    private val apiService: ApiService = apiService
    private val accessToCore: VerificationAccessToCore = verificationAccessToCore

    private val logTag : String = "VerificationRepository"
    /**
     * Built once per repository, so every call reuses and adds to this same object.
     */
    private val params : JSONObject = verificationRequestBody.toJson()

    private val appKeyName = "appKey"
    private val sessionsPendingKey = "sessionsPendingOnDevice"
    private val videosPendingKey = "videosPendingOnDevice"
    private val sessionIdKey = "sessionId"

    fun startVerification(verificationResponse: VerificationResponse, appKey: String, sessionId: String?) {
        val isOldSession = !sessionId.isNullOrEmpty()
        // This refers to the same object as the field, so the put calls below change it for later
        // calls too.
        var params = this.params

        if (accessToCore.isNetworkAvailable(context)) {

            params.put(appKeyName, appKey)

            val dataPath = File(accessToCore.rootDirectoryPath())
            var sessionCount = 0
            var videoCount = 0
            // walkTopDown visits the root and every nested file and directory. A name that matches
            // both checks is counted in both totals.
            for (file in dataPath.walkTopDown()) {
                if (FileTypes.isSessionFile(file.name)) {
                    sessionCount++
                }

                if (FileTypes.isVideoFile(file.name)) {
                    videoCount++
                }
            }

            params.put(sessionsPendingKey, sessionCount)
            params.put(videosPendingKey, videoCount)

            val requestBuilder = FormBody.Builder()
            if (isOldSession) {
                //Append session id
                requestBuilder.add(sessionIdKey,sessionId)

                //Get the stored session parameters from shared prefs
                val sharedPreferences = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)

                val jsonPayload = try {
                    // If nothing is stored under this id, the empty string fails to parse and the
                    // catch returns an empty object, so only the session id is sent.
                    JSONObject(sharedPreferences?.getString(sessionId, null) ?: "")
                } catch (e: JSONException) {
                    JSONObject()
                }
                // Replaces the request body built above for this call only, so the app key and
                // pending counts are not sent for an old session unless the stored payload has them.
                params = jsonPayload

                if(params.length() > 0){
                    val keys: Iterator<String> = params.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // Values are stringified, so the number 3 becomes "3" and a nested object
                        // becomes its JSON text.
                        val value = params[key].toString()
                        requestBuilder.add(key, value)
                    }
                }


            } else {
                val keys: Iterator<String> = params.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = params[key].toString()
                    requestBuilder.add(key, value)
                }
            }

            Logger.tag(logTag).debug(params.toString())
            Logger.tag(logTag).debug("verification started")
            val analyticsData: HashMap<String, String> = HashMap()
            analyticsData.put("isOldSession", isOldSession.toString())
            analyticsData.put("appKey", appKey)
            // Taken from accessToCore, not from sessionCount computed above, so the two totals can
            // differ.
            analyticsData.put("pendingSessionCount", accessToCore.pendingSessionCount().toString())

            EventTracker.track("verificationStarted", analyticsData)
            apiService.verify(verificationResponse, requestBuilder, appKey)
        } else {
            EventTracker.track("could not start verification: no internet ", null)
            Logger.tag(logTag).debug("could not start verification: no internet ")
        }
    }
}
