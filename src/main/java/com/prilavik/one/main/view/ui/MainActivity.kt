/*
 * Builds the app's main screen, with a tabbed ViewPager, a bottom navigation bar with badges, a
 * custom toolbar and a connectivity banner. Almost every visible change comes from LiveData in
 * MainViewModel, which onCreate and onCreateOptionsMenu observe: tab colors, badge counts,
 * bottom-nav visibility and which toolbar menu groups are shown. Snackbar messages from
 * ErrorNotifier are shown only between onResume and onPause. Connectivity changes go to the view
 * model, the banner and the pager adapter, and refresh card events when the user is logged in.
 * Activity results and permission callbacks go to PermissionsDelegate or start a feed refresh
 * after a post.
 */
package com.prilavik.one.main.view.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.prilavik.one.R
import com.prilavik.one.activities.BaseActivity
import com.prilavik.one.chat.view.ui.CreateConversationActivity
import com.prilavik.one.model.SnackMessage
import com.prilavik.one.common.notification.ErrorNotifier
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.core.preferences.PushPreferences
import com.prilavik.one.appusage.UserData
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.imagetools.ImageUtils.dpToPx
import com.prilavik.one.main.dataaccess.CardEvents
import com.prilavik.one.main.view.adapters.MainTabFragmentPagerAdapter
import com.prilavik.one.main.viewmodels.MainViewModel
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.view.ui.ProfileActivity
import com.prilavik.one.search.view.ui.SearchFragment
import com.prilavik.one.social.view.ui.ComposeActivity
import com.prilavik.one.utils.PermissionsDelegate
import com.prilavik.one.views.AppFieldContainer
import kotlinx.coroutines.launch

/**
 * Main activity. It acts as the permission-result listener for its PermissionsDelegate and as an
 * AppFieldContainer, whose refresh reloads the card streams.
 */
class MainActivity : BaseActivity(), PermissionsDelegate.PermissionResultListener, AppFieldContainer {

    /**
     * Created on first use. onDestroy releases it through destroy(), and the activity and
     * permission callbacks forward results to it.
     */
    private val permissionsDelegate: PermissionsDelegate by lazy {
        PermissionsDelegate.create(this)
    }

    /**
     * The pager is inflated against pager_wrapper so it gets that parent's layout params, but it
     * is not attached there. It is added by hand in the next block, so the first access must come
     * after setContentView.
     */
    private val tabsContainer: ViewPager by lazy {
        (layoutInflater.inflate(
            R.layout.default_tabs_viewpager,
            findViewById<FrameLayout>(R.id.pager_wrapper),
            false
        ) as ViewPager).also {
            findViewById<FrameLayout>(R.id.pager_wrapper).addView(it)
            // Keeps up to four pages on each side of the current one alive, so switching between
            // tabs does not recreate their fragments.
            it.offscreenPageLimit = 4
            // Any swipe or tab change pushes the selected index into the view model and re-expands
            // the collapsing app bar, so each tab starts with the toolbar fully shown.
            it.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                    // no-op
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    expandAppBar()
                }

                override fun onPageSelected(position: Int) {
                    viewModel.selectedTab.value = position
                    expandAppBar()
                }

                // The expansion is delayed by 250 ms and posted on the app bar itself. It runs
                // after the page change has settled, and it runs again for every onPageScrolled
                // call during a swipe.
                private fun expandAppBar() {
                    findViewById<AppBarLayout>(R.id.appbar).postDelayed({
                        findViewById<AppBarLayout>(R.id.appbar).setExpanded(true, true)
                    }, 250)
                }
            })
        }
    }

    /**
     * ViewModelProviders caches one instance per owner and class, so this property and viewModel
     * below resolve to the same MainViewModel object.
     */
    private val mainViewModel: MainViewModel by lazy {
        ViewModelProviders.of(this).get(MainViewModel::class.java)
    }

    private val viewModel: MainViewModel by lazy {
        ViewModelProviders.of(this).get(MainViewModel::class.java)
    }

    /**
     * Takes the pager, app bar and bottom navigation so it can react to tab selection. The first
     * access, in onCreate, has to follow setContentView, since the findViewById calls here need
     * the inflated layout.
     */
    private val pagerAdapter: MainTabFragmentPagerAdapter by lazy {
        MainTabFragmentPagerAdapter(
            this,
            supportFragmentManager,
            viewModel,
            tabsContainer,
            findViewById(R.id.appbar),
            findViewById(R.id.navigation)
        )
    }

    /**
     * Shows each message as a Snackbar and acknowledges it exactly once. Tapping the action
     * acknowledges in the click handler, and the dismissal that follows reports
     * DISMISS_EVENT_ACTION, so onDismissed skips a second onDismiss/acknowledge. A Snackbar
     * replaced by the next one (DISMISS_EVENT_CONSECUTIVE, also while its action dismissal runs)
     * is skipped too: its message was acknowledged already or is shown again.
     */
    private val snackMessageObserver: Observer<SnackMessage> by lazy {
        // The lazy delegate keeps one Observer instance, so removeObserver in onPause detaches
        // exactly the observer that onResume attached.
        Observer<SnackMessage> {
            if (it == null) {
                return@Observer
            }
            // Anchored to the root view. it.delay is passed as the Snackbar duration, so it must
            // be a Snackbar LENGTH constant or a time in milliseconds.
            Snackbar.make(findViewById(R.id.root), it.text, it.delay)
                .setActionTextColor(0xFF0099CC.toInt())
                .addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        if (event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION &&
                            event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_CONSECUTIVE
                        ) {
                            it.onDismiss()
                            ErrorNotifier.acknowledge(it)
                        }
                    }
                })
                .setAction(it.actionTitle) { _ ->
                    it.action()
                    ErrorNotifier.acknowledge(it)
                }
                .show()
        }
    }

    private var tasksBadge: TextView? = null
    private var notificationBadge: TextView? = null
    private var chatBadge: TextView? = null
    private var menu: Menu? = null
    private var connectivityBanner: ConnectivityBanner? = null

    private var actionBar: ActionBar? = null

    /**
     * Order matters here: the layout must exist before any lazy view property is read, and the
     * toolbar must be set up before its observers bind to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setupToolbar()
        viewModel.tintColors.observe(this, Observer {
            if (it == null) {
                return@Observer
            }
            tintMenuIcons(it.activeColor, it.inactiveColor)
        })
        // Keeps the banner so onConnectivityChanged and onResume can update it; it lives inside
        // main_content.
        connectivityBanner = ConnectivityBanner.create(findViewById(R.id.main_content), layoutInflater)

        // A null count is treated as zero, so the badge shows only for a positive count.
        viewModel.tasksCount.observe(this, Observer {
            setTasksBadgeVisible((it ?: 0) > 0)
        })
        viewModel.chatCount.observe(this, Observer {
            setChatBadgeVisible((it ?: 0) > 0)
        })
        viewModel.notificationsVisible.observe(this, Observer {
            setNotificationBadgeVisible(it ?: false)
        })
        viewModel.bottomNavVisible.observe(this, Observer {
            if (it == null) {
                return@Observer
            }
            setBottomNavVisible(it)
        })

        // This first touch of tabsContainer and pagerAdapter inflates the pager, adds it to its
        // wrapper and builds the adapter.
        tabsContainer.adapter = pagerAdapter

        // Seeds the adapter with the accounts already known. When the value is still null, the
        // adapter is not called here.
        AuthPreferences.accounts.value?.let {
            pagerAdapter.setAccounts(it)
        }

        // The signed-in user's data (id, names, picture) is loaded at the start and after each sign-in.
        AuthPreferences.loggedIn.observe(this, Observer { if (it == true) launch { UserData.load() } })

        showPushDialog()
        // Handles the launch intent after the pager has been attached and laid out, so a
        // chat-notification launch can select the chat tab. onNewIntent also runs directly for
        // later intents.
        tabsContainer.post {
            onNewIntent(intent)
        }
    }

    /**
     * Only the chat-notification action changes anything, by switching to the chat tab; any other
     * action leaves the current tab as it is.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == MainActivity.ACTION_CHAT_NOTIFICATION) {
            pagerAdapter.selectTab(MainTabFragmentPagerAdapter.TAB_CHAT)
        }
    }

    /**
     * The support action bar is installed only once per activity instance. bindActionBar still
     * runs on every call and registers its observers again.
     */
    private fun setupToolbar() {
        if (actionBar == null) {
            setSupportActionBar(findViewById(R.id.toolbar))
            actionBar = supportActionBar
        }
        bindActionBar()
    }

    /**
     * Returns null without any effect when no action bar was installed. Otherwise it turns off the
     * title and up button and shows the custom actionbar_layout, into which the company logo is
     * loaded.
     */
    @SuppressLint("InflateParams")
    private fun bindActionBar() =
        actionBar?.let {
            viewModel.toolbarColor.observe(this, Observer { toolbarColor ->
                if (toolbarColor == null) {
                    return@Observer
                }

                it.setBackgroundDrawable(ColorDrawable(toolbarColor))
            })
            it.setDisplayShowCustomEnabled(true)
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayHomeAsUpEnabled(false)
            it.setCustomView(layoutInflater.inflate(R.layout.actionbar_layout, null))

            // Null or blank logo URLs are ignored, and the logo view keeps whatever image it
            // already had.
            AuthPreferences.companyLogo.observe(this, Observer { companyLogoUrl ->
                if (!companyLogoUrl.isNullOrBlank()) {
                    ImageLoader.loadImage(
                        this,
                        companyLogoUrl,
                        it.customView.findViewById(R.id.company_logo)
                    )
                }
            })
        }

    /**
     * Runs the base handling first, then publishes the state to the view model and the banner, and
     * finally marks the pager adapter active or inactive to match.
     */
    override fun onConnectivityChanged(connected: Boolean) {
        super.onConnectivityChanged(connected)

        viewModel.isConnected.value = connected

        connectivityBanner?.setConnected(connected)
        // Card events are refreshed only when both logged in and connected, for example when
        // connectivity returns while signed in. The coroutine lives in viewModelScope, so it is
        // cancelled when the view model is cleared, not when the activity stops.
        if (AuthPreferences.loggedIn.value == true && connected) {
            mainViewModel.viewModelScope.launch {
                CardEvents.refresh()
            }
        }

        pagerAdapter.setActive(connected)
    }

    /**
     * Reloads the card streams (after a card's action asked for it) instead of recreating the
     * screen.
     */
    override fun refresh() {
        mainViewModel.refresh()
    }

    /**
     * Snackbars are observed only while the activity is in the foreground. Messages posted while
     * it is paused are delivered once it resumes, because LiveData hands its latest value to a
     * newly added observer.
     */
    override fun onResume() {
        super.onResume()
        ErrorNotifier.snackMessages.observe(this, snackMessageObserver)
        // Syncs the banner with the connectivity state at this moment, in case it changed while
        // the activity was paused.
        connectivityBanner?.update(connectivityState())
    }

    override fun onPause() {
        super.onPause()
        ErrorNotifier.snackMessages.removeObserver(snackMessageObserver)
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu. The icons are mutated first so
     * the color filter does not tint the same drawable where other menus use it.
     */
    private fun tintMenuIcons(activeColor: Int, inactiveColor: Int) {
        menu?.run {
            for (i in 0 until size()) {
                getItem(i).let { menuItem ->
                    val drawable = menuItem.icon?.mutate()

                    // The profile item is skipped because its icon is replaced with the user's
                    // profile image in setEssentialsMenuVisible.
                    if (menuItem.itemId != R.id.action_profile) {
                        drawable?.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP)
                        menuItem.isEnabled = activeColor == inactiveColor
                        menuItem.icon = drawable
                    }
                }
            }

            // The overflow icon gets the active color, while the item icons above get the inactive
            // one.
            findViewById<Toolbar>(R.id.toolbar).let { toolbar ->
                toolbar.overflowIcon?.let {
                    it.setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP)
                    findViewById<Toolbar>(R.id.toolbar).overflowIcon = it
                }
            }
        }
    }

    /**
     * The badge is removed when it should be hidden, or when its parent is no longer the chat
     * item, as happens when the navigation views were rebuilt. It is then recreated on the current
     * item if it should show.
     */
    private fun setChatBadgeVisible(badgeVisible: Boolean) {
        chatBadge?.let {
            if (!badgeVisible || (it.parent as ViewGroup?)?.id != R.id.chat) {
                (it.parent as ViewGroup?)?.removeView(it)
                chatBadge = null
            }
        }

        if (!badgeVisible) {
            return
        }

        if (chatBadge == null) {
            findViewById<BottomNavigationView>(R.id.navigation).let {
                // When the navigation has no menu view yet, nothing is created and chatBadge stays
                // null, so a later count change tries again.
                if (it.childCount == 0) {
                    return@let
                }

                val menuView = it.getChildAt(0) as? BottomNavigationMenuView ?: return@let

                for (i in 0 until menuView.childCount) {
                    val item = menuView.getChildAt(i) as? BottomNavigationItemView ?: continue
                    if (item.id == R.id.chat) {
                        createBadgeView(item).let { textView -> chatBadge = textView }
                    }
                }
            }
        }
    }

    /**
     * Same remove-then-recreate steps as the chat badge, but for the notification_center item and
     * driven by a Boolean instead of a count.
     */
    private fun setNotificationBadgeVisible(badgeVisible: Boolean) {
        notificationBadge?.let {
            if (!badgeVisible || (it.parent as ViewGroup?)?.id != R.id.notification_center) {
                (it.parent as ViewGroup?)?.removeView(it)
                notificationBadge = null
            }
        }

        if (!badgeVisible) {
            return
        }

        if (notificationBadge == null) {
            findViewById<BottomNavigationView>(R.id.navigation).let {
                if (it.childCount == 0) {
                    return@let
                }

                val menuView = it.getChildAt(0) as? BottomNavigationMenuView ?: return@let

                for (i in 0 until menuView.childCount) {
                    val item = menuView.getChildAt(i) as? BottomNavigationItemView ?: continue
                    if (item.id == R.id.notification_center) {
                        createBadgeView(item).let { textView -> notificationBadge = textView }
                    }
                }
            }
        }
    }

    /**
     * Same steps again for the tasks item. tasksBadge is null whenever no badge view is attached.
     */
    private fun setTasksBadgeVisible(badgeVisible: Boolean) {
        tasksBadge?.let {
            if (!badgeVisible || (it.parent as ViewGroup?)?.id != R.id.tasks) {
                (it.parent as ViewGroup?)?.removeView(it)
                tasksBadge = null
            }
        }

        if (!badgeVisible) {
            return
        }

        if (tasksBadge == null) {
            findViewById<BottomNavigationView>(R.id.navigation).let {
                if (it.childCount == 0) {
                    return@let
                }

                val menuView = it.getChildAt(0) as? BottomNavigationMenuView ?: return@let

                for (i in 0 until menuView.childCount) {
                    val item = menuView.getChildAt(i) as? BottomNavigationItemView ?: continue
                    if (item.id == R.id.tasks) {
                        createBadgeView(item).let { textView -> tasksBadge = textView }
                    }
                }
            }
        }
    }

    /**
     * BottomNavigationItemView is a FrameLayout, so FrameLayout params apply. The badge sits
     * top-centred, shifted 11 dp toward the end and 2 dp down, near the icon's corner.
     */
    private fun createBadgeView(item: BottomNavigationItemView): TextView =
        (layoutInflater.inflate(R.layout.badge_count, item, false) as TextView).also {
            item.addView(
                it,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                    marginStart = dpToPx(11)
                    topMargin = dpToPx(2)
                }
            )
        }

    override fun onDestroy() {
        permissionsDelegate.destroy()
        super.onDestroy()
    }

    /**
     * The menu is stored before the observers fire, because their set…MenuVisible handlers read
     * it. The call to viewModel.refreshMenu follows once all four observers are registered.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        menuInflater.inflate(R.menu.main, menu)

        viewModel.socialMenuVisible.observe(this, Observer {
            setSocialMenuVisible(it ?: false)
        })
        viewModel.searchMenuVisible.observe(this, Observer {
            setSearchMenuVisible(it ?: false)
        })
        viewModel.chatMenuVisible.observe(this, Observer {
            setChatMenuVisible(it ?: false)
        })
        viewModel.essentialsMenuVisible.observe(this, Observer {
            setEssentialsMenuVisible(it ?: false)
        })
        viewModel.refreshMenu()

        return true
    }

    /**
     * Tapping search adds SearchFragment over the root with fade animations, tagged so
     * onBackPressed can find and remove it. Returning true consumes the click.
     */
    private fun setSearchMenuVisible(visible: Boolean) {
        menu?.let {
            if (visible) {
                it.setGroupVisible(R.id.menu_group_search, true)
                it.findItem(R.id.action_search)
                    .setOnMenuItemClickListener {
                        supportFragmentManager.beginTransaction()
                            .apply {
                                setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                                add(
                                    R.id.root,
                                    SearchFragment.newInstance(),
                                    "SearchFragment"
                                )
                                commit()
                            }
                        true
                    }
            } else {
                it.setGroupVisible(R.id.menu_group_search, false)
            }
        }
    }

    /**
     * While the bottom navigation is visible, the wrapper gets 56 dp of bottom padding so pager
     * content is not covered by the bar. With the bar gone, the padding goes back to zero.
     */
    private fun setBottomNavVisible(visible: Boolean) {
        findViewById<FrameLayout>(R.id.pager_wrapper).run {
            setPadding(
                paddingLeft,
                paddingTop,
                paddingRight,
                if (visible) {
                    dpToPx(56)
                } else {
                    0
                }
            )
        }

        findViewById<BottomNavigationView>(R.id.navigation).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Compose is started for a result with CODE_COMPOSE_REQUEST so onActivityResult can refresh
     * after a post. Returning false means the click is not consumed here.
     */
    private fun setSocialMenuVisible(visible: Boolean) {
        menu?.let {
            if (visible) {
                it.setGroupVisible(R.id.menu_group_social, true)
                it.findItem(R.id.action_social_post)?.setOnMenuItemClickListener {
                    startActivityForResult(
                        Intent(this, ComposeActivity::class.java),
                        CODE_COMPOSE_REQUEST
                    )
                    false
                }
            } else {
                it.setGroupVisible(R.id.menu_group_social, false)
            }
        }
    }

    /**
     * Shows the essentials group and links the profile item to the signed-in user's
     * ProfileActivity.
     */
    private fun setEssentialsMenuVisible(visible: Boolean) {
        menu?.let {
            if (visible) {
                it.setGroupVisible(R.id.menu_group_essentials, true)
                val profileMenuItem = it.findItem(R.id.action_profile)
                profileMenuItem?.setOnMenuItemClickListener {
                    startActivity(
                        Intent(this, ProfileActivity::class.java)
                            .putExtra("com.prilavik.one.EXTRA_PROFILE_ID", UserData.oneUserId)
                            .putExtra("com.prilavik.one.EXTRA_PROFILE_TYPE", ProfileType.USER)
                    )
                    false
                }
                // Earlier profileImage observers are cleared first, so showing the group several
                // times does not stack observers that all set the icon.
                viewModel.profileImage.removeObservers(this)
                viewModel.profileImage.observe(this, Observer { drawable ->
                    if (drawable != null) {
                        profileMenuItem.icon = drawable
                    }
                })
            } else {
                it.setGroupVisible(R.id.menu_group_essentials, false)
            }
        }
    }

    /**
     * Shows or hides the chat group. The add-chat item opens CreateConversationActivity without
     * waiting for a result.
     */
    private fun setChatMenuVisible(visible: Boolean) {
        menu?.let {
            if (visible) {
                it.setGroupVisible(R.id.menu_group_chat, true)
                it.findItem(R.id.action_add_chat)?.setOnMenuItemClickListener {
                    startActivity(Intent(this, CreateConversationActivity::class.java))
                    false
                }
            } else {
                it.setGroupVisible(R.id.menu_group_chat, false)
            }
        }
    }

    /**
     * Permission and settings request codes go to the delegate. The compose result refreshes the
     * feed only when something was posted, and any other code falls through to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            PermissionsDelegate.REQUEST_PERMISSION, PermissionsDelegate.REQUEST_SETTINGS -> {
                permissionsDelegate.onActivityResult(requestCode)
            }
            CODE_COMPOSE_REQUEST -> {
                if (resultCode == ComposeActivity.RESULT_POSTED) {
                    mainViewModel.refresh()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * When search is open, back removes it with the same fade animations it was added with. Only
     * without it does back leave the activity.
     */
    override fun onBackPressed() {
        val searchFragment =
            supportFragmentManager.findFragmentByTag("SearchFragment") as SearchFragment?
        if (searchFragment == null) {
            super.onBackPressed()
        } else {
            supportFragmentManager.beginTransaction()
                .apply {
                    setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    remove(searchFragment)
                    commit()
                }
        }
    }

    /**
     * Passes the grant results to the delegate, which reports to this activity as its
     * PermissionResultListener.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        permissionsDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The dialog appears only when PushPreferences says to prompt. Either answer is stored through
     * setEnabled.
     */
    private fun showPushDialog() {
        if (!PushPreferences.shouldShowPrompt()) {
            return
        }

        ErrorNotifier.showDialog(
            getString(R.string.dialog_push_notifications),
            positiveText = getString(R.string.yes_text),
            onPositive = {
                PushPreferences.setEnabled(true)
            },
            negativeText = getString(R.string.no_text),
            onNegative = {
                PushPreferences.setEnabled(false)
            }
        )
    }

    /**
     * CODE_COMPOSE_REQUEST links the compose launch to its result. ACTION_CHAT_NOTIFICATION is the
     * intent action onNewIntent checks to open the chat tab.
     */
    companion object {
        private const val CODE_COMPOSE_REQUEST = 99

        const val ACTION_CHAT_NOTIFICATION = "com.prilavik.one.CHAT_NOTIFICATION_RECEIVED"
    }
}
