/*
 * Builds the pager's fragments and keeps the pager and the bottom navigation in step. Selecting an
 * item moves the pager, and a page change checks the matching item. The adapter tracks every card
 * stream fragment currently instantiated, so setActive reaches existing pages at once and pages
 * created later in instantiateItem. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible
 * page's fragment is resumed.
 */
package com.prilavik.one.main.view.adapters

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prilavik.one.R
import com.prilavik.one.appusage.Account
import com.prilavik.one.chat.view.ui.ChannelListFragment
import com.prilavik.one.main.view.ui.CardStreamFragment
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.main.viewmodels.MainViewModel

/**
 * The pages of the main screen: the hub, the tasks, the chat and the bookmarks, one for each item
 * of the bottom navigation, followed by one card stream per account. The pager and the bottom
 * navigation follow each other.
 */
class MainTabFragmentPagerAdapter(
    activity: MainActivity,
    fm: FragmentManager,
    private val viewModel: MainViewModel,
    private val pager: ViewPager,
    private val appBar: AppBarLayout,
    private val navigation: BottomNavigationView
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var accounts: List<Account> = emptyList()

    /**
     * Remembered so that fragments instantiated later receive the current value.
     */
    private var active = true

    private val streamFragments = mutableSetOf<CardStreamFragment>()

    init {
        navigation.setOnNavigationItemSelectedListener { item ->
            val index = NAVIGATION_ITEMS.indexOf(item.itemId)
            // An item that is not among the fixed pages gives -1 and is ignored. Setting the pager
            // only when the page differs skips a redundant change.
            if (index >= 0 && pager.currentItem != index) {
                pager.currentItem = index
            }
            // Returning true lets the navigation show the item as selected.
            true
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The account pages have no item; the last one stays checked.
                NAVIGATION_ITEMS.getOrNull(position)?.let { navigation.menu.findItem(it)?.isChecked = true }
            }
        })
    }

    /**
     * Adds one card stream page per account, after the fixed pages.
     */
    fun setAccounts(accounts: List<Account>) {
        this.accounts = accounts.toList()
        notifyDataSetChanged()
    }

    /**
     * Shows the page at [index] with the toolbar expanded.
     */
    fun selectTab(index: Int) {
        // An index outside the current page count is ignored, leaving the pager, view model and
        // toolbar unchanged.
        if (index !in 0 until count) return
        pager.currentItem = index
        viewModel.selectedTab.value = index
        appBar.setExpanded(true, true)
    }

    /**
     * Offline the streams cannot be pulled to refresh.
     */
    fun setActive(active: Boolean) {
        this.active = active
        streamFragments.forEach { it.setActive(active) }
    }

    /**
     * Four fixed pages plus one per account. With two accounts there are six pages, and positions
     * 4 and 5 are the account streams.
     */
    override fun getCount(): Int = FIXED_PAGES + accounts.size

    override fun getItem(position: Int): Fragment = when (position) {
        TAB_HUB -> CardStreamFragment.newInstance(CardStreamFragment.STREAM_HUB)
        TAB_TASKS -> CardStreamFragment.newInstance(CardStreamFragment.STREAM_TASKS)
        TAB_CHAT -> ChannelListFragment()
        TAB_BOOKMARKS -> CardStreamFragment.newInstance(CardStreamFragment.STREAM_BOOKMARKS)
        else -> CardStreamFragment.newInstance(CardStreamFragment.STREAM_CHANNEL, accounts[position - FIXED_PAGES].id)
    }

    /** Account pages are known by their account, so a changed list does not reuse a wrong page. */
    override fun getItemId(position: Int): Long =
        if (position < FIXED_PAGES) position.toLong() else FIXED_PAGES + accounts[position - FIXED_PAGES].id

    /**
     * Fixed positions give a negative index, so getOrNull returns null and fixed pages have no
     * title. Position 5 gives the second account's name.
     */
    override fun getPageTitle(position: Int): CharSequence? = accounts.getOrNull(position - FIXED_PAGES)?.name

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The base class returns the fragment the fragment manager already holds for this item id,
        // if any. A restored fragment therefore also receives the current active flag here.
        val fragment = super.instantiateItem(container, position)
        if (fragment is CardStreamFragment) {
            streamFragments.add(fragment)
            fragment.setActive(active)
        }
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Dropping the destroyed fragment stops setActive from reaching a page that is no longer
        // in the pager.
        streamFragments.remove(`object`)
        super.destroyItem(container, position, `object`)
    }

    companion object {
        const val TAB_HUB = 0
        const val TAB_TASKS = 1
        const val TAB_CHAT = 2
        const val TAB_BOOKMARKS = 3

        /**
         * Must match the number of TAB_ constants and of NAVIGATION_ITEMS, since account positions
         * start here.
         */
        private const val FIXED_PAGES = 4

        /** The bottom navigation item of each fixed page, in page order. */
        private val NAVIGATION_ITEMS = listOf(R.id.notification_center, R.id.tasks, R.id.chat, R.id.bookmarks)
    }
}
