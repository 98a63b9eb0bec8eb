/*
 * Two helpers that share no state: the device's UTC offset and handing a link to another app. The
 * offset is read at the current instant, so it includes daylight saving time where that applies.
 * Integer division by 60 000 drops any seconds, so 5 400 000 ms gives 90.
 */
package com.prilavik.one.helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.prilavik.one.utils.Logger
import java.util.TimeZone

/**
 * The device's time zone offset for the server headers, and opening links outside the app.
 */
object TimeZoneOffsets {

    /** The current offset of the device time zone from UTC, in minutes (e.g. 120 for UTC+2). */
    fun utcOffset(): Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000

    /** Opens [uri] in an app outside this one, usually the web browser. */
    fun openInExternalBrowser(activity: Activity, uri: Uri) {
        // A missing handler is logged as a warning instead of crashing the activity. The caller
        // gets no result telling whether anything opened.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Logger.warn("No app to open $uri", e, "TimeZoneOffsets")
        }
    }
}
