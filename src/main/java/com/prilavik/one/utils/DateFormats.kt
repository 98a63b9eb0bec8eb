package com.prilavik.one.utils

import android.graphics.Typeface
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date formats and text tests shared by the screens, and the typefaces of headers and lists.
 */
object DateFormats {

    /** ISO 8601 in UTC, e.g. 2024-03-01T12:30:00.000Z. Not thread-safe: use on one thread. */
    val isoDateFormat: DateFormat
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** Local time stamp with its offset, e.g. 2024-03-01T13:30:00+01:00, for usage reports. */
    val timestampFormat: DateFormat
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    /** The typeface of screen headers. */
    val headerTypeface: Typeface
        get() = TextUtils.typeface(TextUtils.SOURCE_SANS_PRO_REGULAR)

    /** The typeface of highlighted list entries. */
    val boldTypeface: Typeface
        get() = TextUtils.typeface(TextUtils.OPEN_SANS_SEMIBOLD)

    /** The typeface of list entries. */
    val regularTypeface: Typeface
        get() = TextUtils.typeface(TextUtils.OPEN_SANS_REGULAR)

    /** True when [value] is neither null nor empty. */
    fun isValid(value: String?): Boolean = !value.isNullOrEmpty()

    /** True when [s] holds a non-blank character. */
    fun hasText(s: String?): Boolean = !s.isNullOrBlank()

    /**
     * Formats [date] in the device locale. [format] is a standard format letter; "g" (short date
     * and time) is the one the app uses, and null is returned for any other.
     */
    fun formatDate(date: Date, format: String): String? =
        if (format == "g") DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date) else null
}
