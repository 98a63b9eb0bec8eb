/*
 * Resolves items to a list on the view model, or on the app settings when there is none, and
 * builds one template view per entry that is an ActionDescriptor. Each entry serves as the view
 * model of its own view. The views are stacked in a bare vertical column in list order. Select and
 * remove actions run on the container's scope through actionsContext.executeAction with the entry
 * that was tapped.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.WebControlView
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A list of items, read from `{Items, Template: {...}, ItemActions: {...}}`: each item of the
 * view-model list [items] is shown by the [template] field with the item as its view model. A tap
 * on an item runs its select action, a long press its remove action.
 */
class ListField(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    val items: String? = JsonUtils.optString(json, "Items")

    val template: AppField<*>? = json.optJSONObject("Template")?.let { ActionFactory.create(it, version, this) }

    val itemActions: ItemActions? = json.optJSONObject("ItemActions")?.let { ItemActions(it, version, this) }

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = labelledLayout(context, null).apply {
        // resolveValue is used because the list object itself is needed, and anything that is not
        // a List, such as a string or null, gives no rows.
        val list = (viewModel ?: cloudApplication.settings).resolveValue(items) as? List<*> ?: emptyList<Any?>()
        // Entries that cannot act as a view model, such as plain strings or nulls, are skipped,
        // and with no template every entry is skipped.
        list.filterIsInstance<ActionDescriptor>().forEach { item ->
            val view = template?.createView(context, cloudApplication, item, container, actionsContext) ?: return@forEach
            // Each handler captures its own item, so a tap on any row runs the action on that
            // row's entry.
            itemActions?.selectAction?.let { action ->
                view.setOnClickListener { container.scope().launch { actionsContext.executeAction(action, item) } }
            }
            itemActions?.removeAction?.let { action ->
                view.setOnLongClickListener {
                    container.scope().launch { actionsContext.executeAction(action, item) }
                    // Returning true consumes the long press, so no click follows it and the
                    // select action does not also run.
                    true
                }
            }
            addView(view)
        }
    }
}
