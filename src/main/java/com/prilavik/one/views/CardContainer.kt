package com.prilavik.one.views

import android.view.View
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the views of a card screen. Views and callbacks added here are kept in [views] and
 * [callbacks]; the callbacks run once all views of the screen are added.
 */
interface CardContainer : CoroutineScope {

    /** The views of the screen shown, in the order they were added. */
    val views: List<View>

    /** Work to run once all views of the screen are added. */
    val callbacks: List<() -> Unit>

    /** The screen shown. */
    var screen: com.prilavik.one.model.Screen

    /** Keeps [view] as one of the screen's views. */
    fun addView(view: View) {
        (views as MutableList<View>).add(view)
    }

    /** Adds [cb] to the work run once all views of the screen are added. */
    fun addCallback(cb: () -> Unit) {
        (callbacks as MutableList<() -> Unit>).add(cb)
    }
}
