/*
 * Shows a document as a tappable title and opens its link when tapped. The text and the link are
 * both resolved against the view model, or against the app settings when there is none. The link
 * is resolved at tap time, language-adjusted with isProxied, and launched on the container's
 * scope. It is launched only when the context is an Activity and the link is not blank.
 */
package com.prilavik.one.actions2

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.helpers.launch
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.views.WebControlView
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A document, read from `{Title, Url, IsProxied}`: its title, which opens the document when
 * tapped (in the app's browser for web addresses).
 */
class Document(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    val title: String? = JsonUtils.optString(json, "Title")

    val url: String? = JsonUtils.optString(json, "Url")

    private val isProxied: Boolean = json.optBoolean("IsProxied")

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = TextView(context).apply {
        val descriptor = viewModel ?: cloudApplication.settings
        TextStyle.ActionableText.applyStyle(this)
        // When the title resolves to null, the resolved url is shown in its place.
        text = descriptor.resolve(title) ?: descriptor.resolve(url)
        setCompoundDrawablesRelativeWithIntrinsicBounds(android.R.drawable.ic_menu_agenda, 0, 0, 0)
        setOnClickListener {
            // Resolving here rather than when the view is built means the value the descriptor
            // gives at tap time is the one opened.
            val link = descriptor.resolve(url)?.let { LanguageProvider.applyLanguage(it, isProxied) }
            // With a context that is not an Activity, for instance an application context, a tap
            // does nothing.
            val activity = context as? Activity
            if (!link.isNullOrBlank() && activity != null) {
                // scope() may return a fresh MainScope when the container is not itself a
                // CoroutineScope, so the launch is not tied to the container in that case.
                container.scope().launch { activity.launch(Uri.parse(link)) }
            }
        }
    }
}
