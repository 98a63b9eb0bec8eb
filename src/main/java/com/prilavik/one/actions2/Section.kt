/*
 * Builds a labelled layout with an optional resolved title followed by the views of its child
 * fields. Children are made from the Fields array in order, and at display time only those that
 * LanguageProvider accepts for the descriptor are shown.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.view.View
import android.widget.TextView
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * A titled group of fields, read from `{Title, Fields: [...]}`. Fields that are not visible for
 * the view model are left out.
 */
class Section(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    val title: String? = JsonUtils.optString(json, "Title")

    /**
     * Array entries that are not objects, or that the factory turns into null, are skipped.
     */
    val fields: List<AppField<*>> = json.optJSONArray("Fields")?.let { array ->
        (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.let { ActionFactory.create(it, version, this) } }
    } ?: emptyList()

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = labelledLayout(context, null).apply {
        val descriptor = viewModel ?: cloudApplication.settings
        // No header is added when the title resolves to null.
        descriptor.resolve(title)?.let { title ->
            addView(TextView(context).apply {
                TextStyle.SubHeadline.applyStyle(this)
                text = title
            })
        }
        fields.filter { LanguageProvider.accepts(it, cloudApplication, descriptor) }.forEach {
            // Children get the original, possibly null, viewModel and apply their own fallback to
            // the app settings.
            addView(it.createView(context, cloudApplication, viewModel, container, actionsContext))
        }
    }
}
