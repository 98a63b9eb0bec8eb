/*
 * Builds a labelled column with one text row per item of the view-model list named by Items. Row
 * text comes from displayText, which PickerAdapter shares. Rows take taps only when a select
 * action exists and the item is a view model; the action then runs in the container's scope with
 * the item as its descriptor.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.view.View
import android.widget.TextView
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.WebControlView
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A list of texts, read from `{Items, DisplayMember, SelectAction}`: the view-model list that
 * [items] names, each item shown by its [displayMember] value. A tap runs [selectAction] on the
 * item.
 */
class SimpleList(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    val items: String? = JsonUtils.optString(json, "Items")

    val displayMember: String? = JsonUtils.optString(json, "DisplayMember")

    val selectAction: Action<*>? =
        json.optJSONObject("SelectAction")?.let { ActionFactory.create(it, version, this) as? Action<*> }

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = labelledLayout(context, null).apply {
        // Anything that is not a list yields no rows.
        val list = (viewModel ?: cloudApplication.settings).resolveValue(items) as? List<*> ?: emptyList<Any?>()
        list.forEach { item ->
            addView(TextView(context).apply {
                TextStyle.Text.applyStyle(this)
                text = displayText(item, displayMember)
                val action = selectAction
                // Plain values, such as strings, show text but take no taps.
                if (action != null && item is ActionDescriptor) {
                    setOnClickListener { container.scope().launch { actionsContext.executeAction(action, item) } }
                }
            })
        }
    }
}

/** The text of a list [item]: its [displayMember] value when it is a view model. */
internal fun displayText(item: Any?, displayMember: String?): String = when {
    // For a view model with displayMember "Title" this is its Title value, or "" when that is
    // unset; other items use toString, and a null item gives "".
    item is ActionDescriptor && displayMember != null -> item.get(displayMember)?.toString().orEmpty()
    else -> item?.toString().orEmpty()
}
