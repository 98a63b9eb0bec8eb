/*
 * Builds a labelled drop-down whose choices come from the view-model list named by Items, with an
 * empty first entry meaning no choice. The spinner opens on the stored choice, and a
 * PickerSelectionListener handles the user's picks and the action.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.view.View
import android.widget.Spinner
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.adapters.PickerAdapter
import com.prilavik.one.adapters.PickerSelectionListener
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * A choice from a list, read from `{Name, Label, Items, DisplayMember, Action}`: the view-model
 * list [items] in a drop-down, each item shown by its [displayMember] value. The item chosen is
 * stored under [name] and [action] runs.
 */
class PickerControl(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    /** The name under which the chosen item is stored. */
    val name: String? = JsonUtils.optString(json, "Name")

    val label: String? = JsonUtils.optString(json, "Label")

    val items: String? = JsonUtils.optString(json, "Items")

    val displayMember: String? = JsonUtils.optString(json, "DisplayMember")

    /** The action run when the user chooses an item. */
    val action: Action<*>? = json.optJSONObject("Action")?.let { ActionFactory.create(it, version, this) as? Action<*> }

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = labelledLayout(context, label).apply {
        // With no view model the app settings supply both the list and the stored choice.
        val descriptor = viewModel ?: cloudApplication.settings
        // A value that is missing or not a list gives an empty list, so the spinner holds only the
        // empty entry.
        val list = descriptor.resolveValue(items) as? List<*> ?: emptyList<Any?>()
        // The adapter puts the empty entry at position 0, so item i of the list sits at position i
        // + 1; a stored value not in the list maps to 0.
        val adapter = PickerAdapter(context, list, displayMember)
        addView(Spinner(context).apply {
            id = R.id.picker_spinner
            this.adapter = adapter
            // Starts on the stored choice, so showing the picker stores and runs nothing.
            setSelection(adapter.positionOf(name?.let { descriptor.getValue(it) }), false)
            // The listener gets the descriptor, this control, the executor and the container's
            // coroutine scope.
            onItemSelectedListener = PickerSelectionListener(descriptor, this@PickerControl, actionsContext, container.scope())
        })
    }
}
