/*
 * Parses its Rows array once into fields and, in createView, stacks each row's view in a vertical
 * LinearLayout in array order, all with the same view model. Entries that are not objects, or that
 * ActionFactory cannot build, are dropped. For example, an array holding a known row, a number and
 * an unknown object gives one row. FooterContainer keeps the same rows but renders them as a
 * FooterBar, and its createFooterBar can also be called directly.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.views.FooterBar
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * A block of rows (usually LayoutRows) shown one below the other, read from `{Rows: [...]}`.
 * Rows of unknown types are left out.
 */
open class LayoutContainer(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    /** The rows, top to bottom. */
    val rows: List<AppField<*>> = json.optJSONArray("Rows")?.let { array ->
        (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.let { ActionFactory.create(it, version, this) } }
    } ?: emptyList()

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Each call builds new views from the parsed rows, so two calls give two separate view
        // trees.
        rows.forEach { addView(it.createView(context, cloudApplication, viewModel, container, actionsContext)) }
    }

    /**
     * A sticky footer: a container whose rows (footer rows) are shown in a [FooterBar] at the
     * bottom of a screen or tab.
     */
    class FooterContainer(json: JSONObject, version: Int, parent: AppField<*>?) : LayoutContainer(json, version, parent) {

        /** Builds the footer bar; [descriptor], when given, is the view model its rows show. */
        fun createFooterBar(
            context: Context,
            app: CloudApplication,
            descriptor: ActionDescriptor?,
            container: WebControlView,
            actionsContext: ActionExecutor
        ): FooterBar = FooterBar(context, app, this, container, actionsContext).apply {
            // A null descriptor leaves the bar's own viewModel as it is instead of overwriting it
            // with null.
            if (descriptor != null) viewModel = descriptor
        }

        /**
         * Going through createFooterBar means a FooterContainer nested inside another layout still
         * appears as a footer bar.
         */
        override fun createView(
            context: Context,
            cloudApplication: CloudApplication,
            viewModel: ActionDescriptor?,
            container: WebControlView,
            actionsContext: ActionExecutor
        ): View = createFooterBar(context, cloudApplication, viewModel, container, actionsContext)
    }
}
