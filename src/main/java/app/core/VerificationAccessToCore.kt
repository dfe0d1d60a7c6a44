/*
 * Gives verification network state, the data root path and pending-session count.
 */
package app.core

import android.content.Context

interface VerificationAccessToCore {

    fun isNetworkAvailable(context: Context): Boolean

    fun rootDirectoryPath(): String

    fun pendingSessionCount(): Int
}
