/*
 * Builds a tab bar above a page frame. Tabs are parsed from the Tabs array, skipping entries that
 * are not objects, and filtered by LanguageProvider for the view model or settings. The page shows
 * the view of the selected tab, rebuilt from scratch on each switch.
 */
package com.prilavik.one.actions2

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.model.actions2.Tab
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * A group of tabs, read from `{Tabs: [...]}`. In a card it shows a tab bar above the content of
 * the selected tab; a micro-app shows the tabs of its screen as pages.
 */
class TabSection(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    /** The tabs, in order. */
    val tabs: List<Tab> = json.optJSONArray("Tabs")?.let { array ->
        (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.let { Tab(it, version, this) } }
    } ?: emptyList()

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = labelledLayout(context, null).apply {
        // Filtered once per createView, so the tab bar and show() index the same list.
        val visibleTabs = tabs.filter { LanguageProvider.accepts(it, cloudApplication, viewModel ?: cloudApplication.settings) }
        val page = FrameLayout(context)
        val tabBar = TabLayout(context)
        visibleTabs.forEach { tabBar.addTab(tabBar.newTab().setText(it.title)) }
        // Clears the page before adding, so it only ever holds one tab's view; an index past the
        // visible tabs leaves it empty.
        fun show(index: Int) {
            page.removeAllViews()
            visibleTabs.getOrNull(index)?.let {
                page.addView(it.createView(context, cloudApplication, viewModel, container, actionsContext))
            }
        }
        tabBar.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = show(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Reselecting keeps the current view rather than rebuilding it.
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        addView(tabBar)
        addView(page)
        // The first added tab is selected before the listener exists, so its content is shown here
        // directly; with no visible tabs the page stays empty.
        show(0)
    }
}
