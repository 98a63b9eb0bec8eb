/*
 * Renders text as compact HTML in a TextView with tappable links. The text is first resolved
 * against the view model, or against the app settings when there is none.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * A formatted text, read from `{Text}`: simple HTML (bold, italics, lists, links) that may hold
 * view-model bindings.
 */
class FormattedField(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    val text: String? = JsonUtils.optString(json, "Text")

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = TextView(context).apply {
        TextStyle.Text.applyStyle(this)
        // orEmpty turns a null result into an empty string, so fromHtml always receives a string
        // and the view is simply blank.
        val html = (viewModel ?: cloudApplication.settings).resolve(this@FormattedField.text).orEmpty()
        // The compact mode separates block elements with one line break instead of two; this
        // two-argument fromHtml needs API level 24 or later.
        text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
        // Without LinkMovementMethod the link spans would be drawn but would not respond to taps.
        movementMethod = LinkMovementMethod.getInstance()
    }
}
