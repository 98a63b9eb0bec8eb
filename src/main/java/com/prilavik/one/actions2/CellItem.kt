/*
 * Describes the frame of a list item. The only data it keeps is text from the JSON, and its
 * createView returns a fresh empty View whose visibility is GONE, so it neither draws nor takes up
 * layout space.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * The frame of the items of a list. When an action inside it runs on an item, the item is kept
 * in the app's view model under the name [text]. It shows nothing of its own.
 */
open class CellItem(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    /** The name under which the item an action ran on is kept. */
    val text: String? = JsonUtils.optString(json, "Text")

    /**
     * A GONE view can still be added to a parent. Layouts skip it when measuring, so it adds no
     * height.
     */
    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = View(context).apply { visibility = View.GONE }
}
