package com.prilavik.one.utils

import android.content.Context

/**
 * Sizes of the device screen.
 */
object ScreenUtils {

    /** The height of the status bar in pixels; 0 when the system does not say. */
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
