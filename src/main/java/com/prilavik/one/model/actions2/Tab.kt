/*
 * Builds one tab from its JSON. Its content, footer and image label are created with this tab as
 * their parent, so they sit under it in the field tree. The tab's own view is just the content's
 * view, created with the same arguments it received.
 */
package com.prilavik.one.model.actions2

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions2.ActionFactory
import com.prilavik.one.actions2.AppField
import com.prilavik.one.actions2.ImageControl
import com.prilavik.one.actions2.LayoutContainer
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.optStringOrNull
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * One tab of a tabbed micro-app screen, read from `{Title, Label, Content, Footer}`: its title or
 * image label, the field it shows and an optional sticky footer.
 */
class Tab(json: JSONObject, dataVersion: Int, parent: AppField<*>?) : AppField<View>(json, dataVersion, parent) {

    /** The field the tab's page shows. */
    val content: AppField<*>? = json.optJSONObject("Content")?.let { ActionFactory.create(it, dataVersion, this) }

    /** The tab's own footer; without one the screen's footer is used. */
    val footer: LayoutContainer.FooterContainer? = json.optJSONObject("Footer")?.let {
        // Passes this tab as the parent. A created control that is not a FooterContainer gives a
        // null footer.
        ActionFactory.create(it, dataVersion, this, "FooterControl") as? LayoutContainer.FooterContainer
    }

    /** An image shown instead of the title. */
    val label: ImageControl? = json.optJSONObject("Label")?.let { ImageControl(it, dataVersion, this) }

    /**
     * Null when "Title" is missing; the tab then has only its label, if any.
     */
    val title: CharSequence? = json.optStringOrNull("Title")

    /** The view of [content], or an empty view for a tab without content. */
    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = content?.createView(context, cloudApplication, viewModel, container, actionsContext) ?: View(context)
}
