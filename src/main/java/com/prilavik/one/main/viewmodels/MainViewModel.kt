/*
 * Holds the main screen's UI state as LiveData for the activity to observe. selectedTab and
 * isConnected are written from outside and drive derived values: the menu-group flags (through a
 * forever observer registered in init and removed in onCleared), the menu tint and the hub
 * notification dot. The hub and task streams are held for the view model's lifetime and feed the
 * task badge and the notification dot. refresh asks the card events to reload on viewModelScope.
 */
package com.prilavik.one.main.viewmodels

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.appusage.UserData
import com.prilavik.one.chat.dataaccess.ChatRepository
import com.prilavik.one.main.dataaccess.CardEvents
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.main.dataaccess.CardRepository.StreamType
import com.prilavik.one.main.view.adapters.MainTabFragmentPagerAdapter
import com.prilavik.one.model.Card
import kotlinx.coroutines.launch

/**
 * The state of the main screen: the selected tab, the badge counts of the bottom navigation, the
 * toolbar's colours and which menu groups the selected tab offers.
 */
class MainViewModel : ViewModel() {

    /**
     * The colours of the toolbar's menu icons. While they differ, the items are disabled.
     */
    data class TintColors(val activeColor: Int, val inactiveColor: Int)

    /**
     * This is the application instance, used only to look up colours.
     */
    private val context = PrilavikOne.instance

    /** The pager position shown; set by the activity when the page changes. */
    val selectedTab = MutableLiveData(MainTabFragmentPagerAdapter.TAB_HUB)

    /** True while the device is connected; the activity sets it on connectivity changes. */
    val isConnected = MutableLiveData(true)

    /** Offline, the menu icons are dimmed (and so disabled). */
    val tintColors: LiveData<TintColors> = Transformations.map(isConnected) { connected ->
        val active = ContextCompat.getColor(context, R.color.main_menu_icon_active)
        // A null value counts as connected, because only an explicit false dims the icons. For
        // example, isConnected false gives the active colour and the inactive colour, which
        // differ.
        TintColors(
            active,
            if (connected != false) active else ContextCompat.getColor(context, R.color.main_menu_icon_inactive)
        )
    }

    val toolbarColor: LiveData<Int> = MutableLiveData(ContextCompat.getColor(context, R.color.colorPrimary))

    // The streams are held here, so they live as long as the main screen.
    private val hubCards = CardRepository.getStream(StreamType.HubType).getCards()
    /**
     * Both cards LiveData objects stay referenced here, so the badge counts keep updating even
     * when no stream page is on screen.
     */
    private val taskCards = CardRepository.getStream(StreamType.TasksType).getCards()

    /** The number of open tasks. */
    val tasksCount: LiveData<Int> = Transformations.map(taskCards) { it?.size ?: 0 }

    /** The number of unread chat messages. */
    val chatCount: LiveData<Int> = ChatRepository.unreadCount

    /** True when the hub holds cards not yet seen, unless the hub is what the user looks at. */
    val notificationsVisible: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        // One observer serves both sources, so the dot is recomputed whether the tab or the hub
        // cards change. For example, on the chat tab with one unseen hub card the dot shows; after
        // switching to the hub it hides.
        val update = Observer<Any?> {
            value = selectedTab.value != MainTabFragmentPagerAdapter.TAB_HUB &&
                hubCards.value.orEmpty().any { card: Card -> !card.seen }
        }
        addSource(hubCards, update)
        addSource(selectedTab, update)
    }

    /** The bottom navigation shows unless an overlay (the search) covers the tabs. */
    val bottomNavVisible = MutableLiveData(true)

    /**
     * These are exposed read-only and are written only in refreshMenu through a cast back to
     * MutableLiveData.
     */
    val socialMenuVisible: LiveData<Boolean> = MutableLiveData()
    val searchMenuVisible: LiveData<Boolean> = MutableLiveData()
    val chatMenuVisible: LiveData<Boolean> = MutableLiveData()
    val essentialsMenuVisible: LiveData<Boolean> = MutableLiveData()

    /** The signed-in user's picture, for the profile menu item. */
    val profileImage: LiveData<Drawable?> = UserData.getProfileImageData()

    /**
     * observeForever is used because a ViewModel has no lifecycle. Since selectedTab starts with a
     * value, the observer fires right away and sets the menus once at creation.
     */
    private val tabObserver = Observer<Int> { refreshMenu() }

    init {
        selectedTab.observeForever(tabObserver)
    }

    /**
     * Sets the menu groups for the selected tab: posting on the hub, search on the card streams,
     * a new chat on the chat tab, and the profile everywhere.
     */
    fun refreshMenu() {
        // A null tab is treated as the hub. For example, the chat tab gives social false, search
        // false, chat true and essentials true.
        val tab = selectedTab.value ?: MainTabFragmentPagerAdapter.TAB_HUB
        (socialMenuVisible as MutableLiveData).value = tab == MainTabFragmentPagerAdapter.TAB_HUB
        (searchMenuVisible as MutableLiveData).value = tab != MainTabFragmentPagerAdapter.TAB_CHAT
        (chatMenuVisible as MutableLiveData).value = tab == MainTabFragmentPagerAdapter.TAB_CHAT
        (essentialsMenuVisible as MutableLiveData).value = true
    }

    /**
     * Reloads the card streams from the server.
     */
    fun refresh() {
        // The launch runs on viewModelScope, so a reload still running when the view model is
        // cleared is cancelled.
        viewModelScope.launch { CardEvents.refresh() }
    }

    override fun onCleared() {
        selectedTab.removeObserver(tabObserver)
        super.onCleared()
    }
}
