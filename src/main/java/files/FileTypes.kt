/*
 * Classifies file names by ending: ".session" marks session files and ".mp4" video files.
 */
package files

object FileTypes {

    private const val sessionFileEnding = ".session"
    private const val videoFileEnding = ".mp4"

    fun isSessionFile(name: String): Boolean = name.endsWith(sessionFileEnding)

    fun isVideoFile(name: String): Boolean = name.endsWith(videoFileEnding)
}
