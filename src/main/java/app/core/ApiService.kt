/*
 * Contract for sending a verification form with an app key.
 */
package app.core

import okhttp3.FormBody

interface ApiService {

    fun verify(verificationResponse: VerificationResponse, requestBuilder: FormBody.Builder, appKey: String)
}
