/*
 * Shows one text in a TextView. The style named by Style is applied first, and then the text,
 * resolved against the view model or, when there is none, the app settings.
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
import org.json.JSONObject

/**
 * A text, read from `{Text, Style}`; the text may hold view-model bindings, the style is a
 * [AppField.TextStyle] name.
 */
class Label(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    val text: String? = JsonUtils.optString(json, "Text")

    /**
     * The style is looked up once, when the JSON is parsed, and a missing name is passed to
     * fromName as null.
     */
    val style: TextStyle = TextStyle.fromName(JsonUtils.optString(json, "Style"))

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = TextView(context).apply {
        style.applyStyle(this)
        // Inside apply a bare text would mean the TextView's own property, so the field is reached
        // through this@Label.
        text = (viewModel ?: cloudApplication.settings).resolve(this@Label.text)
    }
}
