// Stand-in for the Flutter engine's log: it hands each line on to Android's log.
package io.flutter

object Log {
    fun i(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }
}
