/*
 * Answers those questions for one data directory: the network check asks the system
 * ConnectivityManager, and the pending count walks the whole directory tree.
 */
package app.core

import android.content.Context
import android.net.ConnectivityManager
import files.FileTypes
import java.io.File

class VerificationAccessToCoreImpl (dataDirectoryPath: String) : VerificationAccessToCore {

    private val dataDirectoryPath: String = dataDirectoryPath

    override fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network (null info) counts as unavailable, not as an error.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    override fun rootDirectoryPath(): String = dataDirectoryPath

    override fun pendingSessionCount(): Int = File(dataDirectoryPath).walkTopDown().count { FileTypes.isSessionFile(it.name) }
}
