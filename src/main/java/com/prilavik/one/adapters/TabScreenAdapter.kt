/*
 * Builds every tab's page up front and shows only the tabs that LanguageProvider accepts, through
 * a list that maps pager positions to tab indices. When the tab or its screen has a footer, the
 * page is wrapped in a RelativeLayout with a bottom sticky footer bar. TabLayout tabs are not
 * created here; each one is added as its page is instantiated and tagged with its pager position.
 * refreshTabs recomputes visibility and, on any change, clears the tabs and notifies the pager,
 * which re-creates every page because getItemPosition returns POSITION_NONE. The init block
 * attaches this adapter to the ViewPager and links pager and tabs through listeners in both
 * directions.
 */
package com.prilavik.one.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.R
import com.prilavik.one.model.actions2.Tab
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.microapp.view.ui.MicroAppFragment
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.views.FooterBar
import com.prilavik.one.resources.Dimens
import com.prilavik.one.actions.ActionExecutor
import kotlinx.coroutines.launch
import java.util.LinkedList

class TabScreenAdapter(private val fragment: MicroAppFragment, private val tabs: List<Tab>, private val cloudApplication: CloudApplication, private val tabLayout: TabLayout,
                       viewPager: ViewPager, actionsContext: ActionExecutor) : PagerAdapter() {

    /**
     * Visible tab indices kept in ascending order; pager position p shows tab visiblePages[p].
     * With four tabs and tab 1 hidden it is [0, 2, 3], so position 1 shows tab 2.
     */
    private val visiblePages = LinkedList<Int>()

    /**
     * Indexed by tab index rather than pager position, and holds hidden tabs too: each entry is
     * either the page itself or its footer wrapper.
     */
    private val pageViews = ArrayList<ViewGroup>()

    private val viewModel: ActionDescriptor = cloudApplication.settings

    private val inflater: LayoutInflater

    /**
     * The sticky footer of each tab that has one, by tab index.
     */
    private val stickyFooters = HashMap<Int, FooterBar>()

    private val pageChangeListener: TabLayout.ViewPagerOnTabSelectedListener

    init {
        val context = fragment.context ?: throw IllegalStateException("Fragment is not attached to activity.")
        inflater = LayoutInflater.from(context)
        for (i in tabs.indices) {
            val pageView = inflater.inflate(R.layout.fragment_screen_content, viewPager, false) as ViewGroup
            val scrollView = pageView.getChildAt(0) as ViewGroup
            scrollView.setPadding(0, -Dimens.screenPadding, 0, -Dimens.screenPadding)
            val tab = tabs[i]
            if (tab.content != null) {
                scrollView.addView(tab.content.createView(context, cloudApplication, null, fragment, actionsContext))
            }
            // A tab's own footer takes precedence; the screen footer is the fallback.
            var footerContainer = tab.footer
            if (footerContainer == null) {
                footerContainer = fragment.screen.footer
            }
            if (footerContainer != null) {
                val footerBar = footerContainer.createFooterBar(context, cloudApplication, null, fragment, actionsContext)
                // This id lets the page be laid out ABOVE the footer below, so content never sits
                // under the bar.
                footerBar.id = R.id.tab_sticky_footer
                val container = RelativeLayout(context)
                container.addView(footerBar)// add FooterBar
                stickyFooters[i] = footerBar
                val params = footerBar.layoutParams as RelativeLayout.LayoutParams
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                footerBar.layoutParams = params

                // Added after the footer, the page is child 1 of the wrapper, which getPageView
                // relies on.
                container.addView(pageView)// add pageView inside the container
                val pageParams = pageView.layoutParams as RelativeLayout.LayoutParams
                pageParams.addRule(RelativeLayout.ABOVE, R.id.tab_sticky_footer)
                pageView.layoutParams = pageParams

                container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                pageViews.add(container)
            } else {
                pageViews.add(pageView)
            }
            // Visibility is decided once here; later changes go through refreshTabs.
            if (LanguageProvider.accepts(tab, cloudApplication, viewModel)) {
                visiblePages.add(i)
            }
        }

        with(viewPager) {
            adapter = this@TabScreenAdapter
            // A limit of one less than the tab count keeps every visible page alive, since there
            // are never more visible pages than tabs.
            offscreenPageLimit = tabs.size - 1
            addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
            addOnPageChangeListener(TabPageChangeListener(this, context))
        }

        // Tabs are fixed-width for up to four visible tabs and scrollable beyond that.
        tabLayout.tabMode = if (visiblePages.size <= 4) TabLayout.MODE_FIXED else TabLayout.MODE_SCROLLABLE
        // The listener is kept in a field so refreshTabs can detach and reattach it.
        pageChangeListener = TabLayout.ViewPagerOnTabSelectedListener(viewPager)
        tabLayout.addOnTabSelectedListener(pageChangeListener)
    }

    /**
     * Takes a tab index into pageViews and returns the page's first child, the scroll view that
     * received the tab content, unwrapping the footer container when present.
     */
    fun getPageView(position: Int): ViewGroup {
        val view = pageViews[position]
        return if (view is RelativeLayout) (view.getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup else pageViews[position].getChildAt(0) as ViewGroup
    }

    override fun getCount(): Int {
        return visiblePages.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Pager positions skip hidden tabs, so the position is translated to a tab index first.
        val index = visiblePages[position]
        val pageView = pageViews[index]
        container.addView(pageView)
        // Each tab is placed after the tabs of lower positions, whatever order the pages are
        // instantiated in.
        val tabIndex = (0 until tabLayout.tabCount).count { (tabLayout.getTabAt(it)?.tag as Int) < position }
        // Tabs tagged 0 and 2 exist and position 1 is instantiated: one tag is lower, so the new
        // tab goes in at index 1.
        tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(index)).setTag(position), tabIndex)
        return pageView
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The page view itself serves as the key object returned by instantiateItem.
        return view === `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getItemPosition(`object`: Any): Int {
        // Every page is treated as removed on notifyDataSetChanged, so all are re-instantiated and
        // their tabs re-added after refreshTabs cleared them.
        return PagerAdapter.POSITION_NONE
    }

    fun refreshTabs() {
        var update = false
        for (i in tabs.indices) {
            if (LanguageProvider.accepts(tabs[i], cloudApplication, viewModel)) {
                if (!visiblePages.contains(i)) {
                    // Scans from the end for the last visible index below i and inserts after it,
                    // keeping the list sorted: [0, 3] with i = 2 stops at pos 1 and gives [0, 2,
                    // 3].
                    var pos = visiblePages.size
                    while (pos >= 1) {
                        if (visiblePages[pos - 1] < i) {
                            visiblePages.add(pos, i)
                            break
                        }
                        pos--
                    }
                    // no visible page precedes this tab
                    if (pos == 0) {
                        visiblePages.add(0, i)
                    }
                    update = true
                }
                // Every accepted tab's footer gets the view model again, whether or not its
                // visibility changed.
                stickyFooters[i]?.viewModel = viewModel
            } else {
                if (visiblePages.contains(i)) {
                    visiblePages.remove(i)
                    update = true
                }
            }
        }
        if (update) {
            // Detached so that selection events fired while tabs are cleared and the pager
            // repopulates do not move the ViewPager.
            tabLayout.removeOnTabSelectedListener(pageChangeListener)
            tabLayout.removeAllTabs()
            notifyDataSetChanged()
            tabLayout.addOnTabSelectedListener(pageChangeListener)
        }
    }

    /**
     * Takes a tab index. A ready label with a drawable becomes the icon; otherwise the icon is
     * loaded from the label's resolved source. The title text is used only when there is no ready
     * label.
     */
    private fun createTabView(index: Int): View {
        val tab = tabs[index]
        val label = tab.label
        val tabView = inflater.inflate(R.layout.tab_title, tabLayout, false) as ViewGroup
        val titleText = tabView.findViewById<View>(R.id.title_text) as TextView
        if (label != null && label.isReady()) {
            val icon = ImageUtils.getImageDrawable(label)
            if (icon != null) {
                icon.setSize(ImageUtils.defaultIconSize, ImageUtils.defaultIconSize)
                titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
            } else {
                val link = label.resolveSource(viewModel)
                if (link != null) {
                    // The load runs in the fragment's scope, so the tab shows no icon until it
                    // finishes.
                    fragment.launch() {
                        val size = ImageUtils.defaultIconSize
                        val image = ImageLoader.loadImage(fragment, link, width = size, height = size)
                        titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(image, null, null, null)
                    }
                }
            }
        } else {
            titleText.text = tab.title
        }
        return tabView
    }

}
