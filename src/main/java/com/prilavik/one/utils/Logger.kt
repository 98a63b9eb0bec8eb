/*
 * Sends each entry to both Logcat and LogStore with the same priority, tag and text. The four
 * public levels differ only in priority.
 */
package com.prilavik.one.utils

import android.util.Log
import com.prilavik.one.logging.LogStore

/**
 * The app's logger. Every entry goes to Logcat and to [LogStore], which the log screen shows.
 */
object Logger {

    private const val DEFAULT_TAG = "PrilavikOne"

    /** Logs a debug entry. */
    fun d(msg: String?, t: Throwable? = null, tag: String? = null) = write(Log.DEBUG, msg, t, tag)

    /** Logs an informational entry. */
    fun log(msg: String?, t: Throwable? = null, tag: String? = null) = write(Log.INFO, msg, t, tag)

    /** Logs a warning. */
    fun warn(msg: String?, t: Throwable? = null, tag: String? = null) = write(Log.WARN, msg, t, tag)

    /** Logs an error. */
    fun error(msg: String?, t: Throwable? = null, tag: String? = null) = write(Log.ERROR, msg, t, tag)

    private fun write(priority: Int, msg: String?, t: Throwable?, tag: String?) {
        // With a throwable, the stack trace follows the message on a new line. A null message
        // becomes empty, so an entry is never the text "null".
        val text = if (t != null) "${msg ?: ""}\n${Log.getStackTraceString(t)}" else msg ?: ""
        Log.println(priority, tag ?: DEFAULT_TAG, text)
        LogStore.add(priority, tag ?: DEFAULT_TAG, text)
    }
}
