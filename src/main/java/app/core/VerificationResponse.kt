/*
 * Callback pair receiving either the parsed JSON answer or a failure reason.
 */
package app.core

import org.json.JSONObject

interface VerificationResponse {

    fun onSuccess(response: JSONObject)

    fun onFailure(reason: String)
}
