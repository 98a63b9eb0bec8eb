/*
 * Small helpers shared by the fields' createView code. scope gives the coroutine scope that click
 * work is launched in, and labelledLayout gives a vertical column that fields add their own views
 * to, after an optional label.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.prilavik.one.views.WebControlView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/** The coroutine scope of the field host, or a Main scope when the host has none. */
internal fun WebControlView.scope(): CoroutineScope = this as? CoroutineScope ?: MainScope()

/** A vertical layout whose first child is the [label] text, when there is one. */
internal fun labelledLayout(context: Context, label: String?): LinearLayout =
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // An empty label counts as none, so no blank TextView takes up space at the top.
        if (!label.isNullOrEmpty()) {
            addView(TextView(context).apply {
                text = label
                AppField.TextStyle.SmallPrinted.applyStyle(this)
            })
        }
    }
