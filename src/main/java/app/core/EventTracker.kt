/*
 * Writes each event name, plus its data map if given, as debug.
 */
package app.core

object EventTracker {

    fun track(eventName: String, data: Map<String, String>?) {
        Logger.tag("EventTracker").debug(if (data == null) eventName else "$eventName $data")
    }
}
