/*
 * Builds a labelled text input bound to the registered field Name on the view model or app
 * settings, and copies every edit into the field.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * A text input, read from `{Name, Label, Placeholder, IsMultiline}`. What the user types is the
 * value of the input field [name] of the view model.
 */
class TextBox(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    val name: String? = JsonUtils.optString(json, "Name")

    val label: String? = JsonUtils.optString(json, "Label")

    val placeholder: String? = JsonUtils.optString(json, "Placeholder")

    val isMultiline: Boolean = json.optBoolean("IsMultiline")

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = labelledLayout(context, label).apply {
        val field = name?.let { (viewModel ?: cloudApplication.settings).registerField(it) }
        addView(EditText(context).apply {
            hint = placeholder
            // Plain text input, with the multi-line flag added when IsMultiline is true and 0
            // added otherwise.
            inputType = InputType.TYPE_CLASS_TEXT or
                (if (isMultiline) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0)
            // Filled before the change listener is attached, so the initial text is not written
            // back.
            setText(field?.value?.toString())
            // Each change writes the whole text; with no name the field is null and nothing is
            // stored.
            doAfterTextChanged { field?.value = it?.toString() }
        })
    }
}
