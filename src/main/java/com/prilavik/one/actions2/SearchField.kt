/*
 * Builds a one-line search input bound to the registered field Name on the view model or app
 * settings. The field is written only when the keyboard's search key is pressed, and the search
 * action, if any, then runs in the container's coroutine scope against the same descriptor.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.WebControlView
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A search input, read from `{Name, Placeholder, SearchAction}`. The search term is the value of
 * the input field [name]; the keyboard's search key runs [searchAction].
 */
class SearchField(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    val name: String? = JsonUtils.optString(json, "Name")

    val placeholder: String? = JsonUtils.optString(json, "Placeholder")

    val searchAction: Action<*>? =
        json.optJSONObject("SearchAction")?.let { ActionFactory.create(it, version, this) as? Action<*> }

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = EditText(context).apply {
        val descriptor = viewModel ?: cloudApplication.settings
        val field = name?.let { descriptor.registerField(it) }
        hint = placeholder
        // A single line makes Enter deliver the search action instead of inserting a new line.
        isSingleLine = true
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        setText(field?.value?.toString())
        setCompoundDrawablesRelativeWithIntrinsicBounds(android.R.drawable.ic_menu_search, 0, 0, 0)
        // Editor actions other than search return false and keep their default handling.
        setOnEditorActionListener { view, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return@setOnEditorActionListener false
            // Stored before the action starts, so the action reads the term just typed.
            field?.value = view.text.toString()
            searchAction?.let { action -> container.scope().launch { actionsContext.executeAction(action, descriptor) } }
            // True marks the key as handled.
            true
        }
    }
}
