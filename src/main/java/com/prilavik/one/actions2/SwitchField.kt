/*
 * Builds a labelled switch bound to the registered field Name on the view model, or on the app
 * settings when there is none, and writes the new state on every toggle.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * An on/off switch, read from `{Name, Label}`. Its state is the value of the input field [name]
 * of the view model.
 */
class SwitchField(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    val name: String? = JsonUtils.optString(json, "Name")

    val label: String? = JsonUtils.optString(json, "Label")

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = SwitchCompat(context).apply {
        val field = name?.let { (viewModel ?: cloudApplication.settings).registerField(it) }
        text = label
        TextStyle.Text.applyStyle(this)
        // Only a Boolean true turns it on; null, false or the string "true" leave it off.
        isChecked = field?.value == true
        // With no name, field is null and toggles are not stored.
        setOnCheckedChangeListener { _, checked -> field?.value = checked }
    }
}
