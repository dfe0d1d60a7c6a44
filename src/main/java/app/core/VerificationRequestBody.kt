/*
 * Wraps a fixed field map and turns it into a JSON object on demand.
 */
package app.core

import org.json.JSONObject

class VerificationRequestBody (fields: Map<String, Any>) {

    private val fields: Map<String, Any> = fields

    fun toJson(): JSONObject = JSONObject(fields)
}
