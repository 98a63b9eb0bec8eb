/*
 * Builds the view of a plain item: an empty View with a minimum height of 1 dp and a background in
 * the field_separator colour, which serves as a dividing line. Subclasses keep the JSON handling
 * of AppField and replace createView to draw something else.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * An item drawn inside a screen or a field. A plain item is a thin dividing line; subclasses such
 * as [ImageControl] draw more.
 */
open class AppItem(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = View(context).apply {
        // The View has no content, so this minimum alone decides its height and the line is 1 dp
        // thick. Its width comes from the parent's layout params.
        minimumHeight = ImageUtils.dpToPx(1)
        setBackgroundColor(ContextCompat.getColor(context, R.color.field_separator))
    }
}
