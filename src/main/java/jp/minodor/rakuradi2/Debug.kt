/*
 * Logs any value at debug level under one fixed tag, using its toString text.
 */
package jp.minodor.rakuradi2

import android.util.Log

class Debug {
    companion object {
        fun write(msg : Any){
            Log.d("Rakuradi2::Log", msg.toString())
        }
    }
}
