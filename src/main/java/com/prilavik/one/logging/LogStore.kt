/*
 * Keeps a bounded queue that every thread shares, guarded by locking on the queue itself. readLog
 * copies the queue under the lock and formats the copy outside it. sendLogs turns that HTML back
 * into plain text, so the log screen and the shared text come from the same formatting.
 */
package com.prilavik.one.logging

import android.content.Context
import android.content.Intent
import android.text.Html
import android.util.Log
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Keeps the newest [MAX_ENTRIES] log entries of this run in memory, renders them as HTML for the
 * log screen and sends them through a share intent.
 */
object LogStore {

    private const val MAX_ENTRIES = 500

    private class Entry(val time: Long, val priority: Int, val tag: String, val text: String)

    private val entries = ArrayDeque<Entry>()

    /** Appends one entry, dropping the oldest once the store is full. */
    fun add(priority: Int, tag: String, text: String) {
        synchronized(entries) {
            // At 500 entries the oldest is removed before the new one is added, so the size never
            // passes 500 and the 501st call drops the first entry.
            if (entries.size >= MAX_ENTRIES) entries.removeFirst()
            entries.addLast(Entry(System.currentTimeMillis(), priority, tag, text))
        }
    }

    /** Drops every stored entry. */
    fun clear() {
        synchronized(entries) { entries.clear() }
    }

    /** The stored log as HTML, oldest entry first; warnings and errors are coloured. */
    fun readLog(context: Context): String {
        // SimpleDateFormat keeps mutable state, so each call makes its own instead of sharing one.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        val snapshot = synchronized(entries) { entries.toList() }
        // Each line is escaped first and only then are its newlines turned into <br>. The tags
        // added here therefore stay markup, while any markup inside a message is shown as text.
        return snapshot.joinToString("<br>") { entry ->
            val line = Html.escapeHtml("${format.format(Date(entry.time))} ${levelName(entry.priority)}/${entry.tag}: ${entry.text}")
                .replace("\n", "<br>")
            when {
                // ERROR and higher priorities get the first colour and WARN the second. Lower
                // levels stay uncoloured.
                entry.priority >= Log.ERROR -> "<font color=\"#C62828\">$line</font>"
                entry.priority == Log.WARN -> "<font color=\"#EF6C00\">$line</font>"
                else -> line
            }
        }
    }

    /** Sends the log as plain text with the server URL through the system share sheet. */
    fun sendLogs(activity: FragmentActivity) {
        val text = "Server: ${PrilavikOne.serverBaseUrl}\n\n" +
                HtmlCompat.fromHtml(readLog(activity), HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " log")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // A null title leaves the chooser's default heading.
        activity.startActivity(Intent.createChooser(intent, null))
    }

    private fun levelName(priority: Int) = when (priority) {
        Log.DEBUG -> "D"
        Log.INFO -> "I"
        Log.WARN -> "W"
        Log.ERROR -> "E"
        else -> "V"
    }
}
