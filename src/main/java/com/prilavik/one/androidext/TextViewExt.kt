/*
 * Checks every line of the text view's layout for ellipsized characters, and returns false before
 * a layout exists.
 */
package com.prilavik.one.androidext

import android.widget.TextView

/** True when the text view's layout cut its text short (ellipsized the last shown line). */
val TextView.isEllipsized: Boolean
    get() {
        val layout = layout ?: return false
        return (0 until layout.lineCount).any { layout.getEllipsisCount(it) > 0 }
    }
