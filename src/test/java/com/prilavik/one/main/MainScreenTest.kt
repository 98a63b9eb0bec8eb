/*
 * Tests the main screen: tabs, badges, toolbar, search, composing a post, bookmarks, refreshing
 * and connectivity, the offline header, the push prompt and snackbars, chat notifications and
 * pushed cards. Each test is its own subclass of MainScreenTestBase, so it runs alone, and most
 * start by signing in and building MainActivity. The helpers at the end find the pager, the
 * navigation, the menu and the card streams, add cards to the server's list, and run the main
 * looper by hand.
 */
package com.prilavik.one.main

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo.DetailedState.*
import android.net.NetworkInfo.State
import android.os.Looper
import android.view.*
import android.view.inputmethod.EditorInfo
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.TestBackend.await
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.cards.view.ui.*
import com.prilavik.one.common.notification.ErrorNotifier
import com.prilavik.one.core.preferences.PushPreferences
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.model.SnackMessage
import com.prilavik.one.social.view.ui.ComposeActivity
import kotlinx.coroutines.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration

/** One class per test, so each runs in a fresh JVM: Robolectric drops the main looper's queue between test methods. */
@RunWith(RobolectricTestRunner::class)
abstract class MainScreenTestBase

class TabsTest : MainScreenTestBase() {
    @Test fun tabsShowTheStreamsAndFollowSwipeAndNavigation() {
        val a = startMain().get()
        val hub = a.stream("hub")
        // The three streams load separately, so all their counts are awaited together.
        assertTrue(await { hub.count() == 10 && a.stream("tasks").count() == 2 && a.stream("bookmarks").count() == 1 })
        assertTrue("Travel expenses Munich" in hub.top().texts()) // the newest, card 101
        // Dragging left by 60% of the pager width moves to the next page, and the bottom
        // navigation must follow it to tasks.
        a.pager.run { beginFakeDrag(); fakeDragBy(-width * 0.6f); endFakeDrag() }
        assertEquals(1 to R.id.tasks, a.pager.currentItem to a.nav.selectedItemId)
        // Tapping a navigation item moves the pager; bookmarks is page 3.
        a.findViewById<View>(R.id.bookmarks).performClick()
        assertEquals(3, a.pager.currentItem)
    }
}

class BadgesTest : MainScreenTestBase() {
    @Test fun badgesFollowTasksChatAndNewCards() {
        val a = startMain().get()
        // At start, tasks and chat have something open and the notification center has nothing
        // new.
        assertTrue(await { a.badged(R.id.tasks) && a.badged(R.id.chat) && !a.badged(R.id.notification_center) })
        a.findViewById<View>(R.id.tasks).performClick()
        // Marking every server card completed and pulling the tasks stream leaves nothing open, so
        // its badge goes away.
        for (i in 0 until cards.length()) cards.getJSONObject(i).put("Completed", true)
        a.stream("tasks").pull()
        assertTrue(await { !a.badged(R.id.tasks) })
        // A card added on the server appears only after refresh, and then badges the notification
        // center.
        serverAddsCard(950)
        a.refresh() // as a card's action asks
        assertTrue(await { a.badged(R.id.notification_center) && a.stream("hub").count() == 11 })
        a.findViewById<View>(R.id.notification_center).performClick()
        // Opening the tab clears its badge at once, without an await.
        assertFalse(a.badged(R.id.notification_center))
    }
}

class ToolbarTest : MainScreenTestBase() {
    @Test fun toolbarShowsColourLogoAndTheTabsMenus() {
        val server = TestBackend.start()
        // The logo URL points at the test server, so its download shows up in server.log.
        server.state.getJSONObject("account").getJSONObject("company").put("companyLogo", server.baseUrl() + "images/company/logo.png")
        val a = startMain().get()
        // The activity is already built when this load runs, so the logo has to appear later.
        GlobalScope.launch { AuthPreferences.load() } // as the sign-in flow does
        assertEquals(a.getColor(R.color.colorPrimary), (a.findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color)
        assertTrue(await { a.findViewById<ImageView>(R.id.company_logo).drawable != null && "GET images/company/logo.png" in server.log })
        val items = listOf(R.id.action_search, R.id.action_social_post, R.id.action_add_chat, R.id.action_profile)
        // Outside the chat tab every item except add-chat is visible.
        assertEquals(items - R.id.action_add_chat, items.filter { a.menu.findItem(it).isVisible })
        a.findViewById<View>(R.id.chat).performClick()
        // On the chat tab, search and social post are hidden, and add-chat and profile are shown.
        assertEquals(items.drop(2), items.filter { a.menu.findItem(it).isVisible })
    }
}

class SearchTest : MainScreenTestBase() {
    @Test fun searchOverlayFindsCardsAndBackClosesIt() {
        val a = startMain().get()
        a.menu.performIdentifierAction(R.id.action_search, 0)
        // idle runs the fragment transaction that opens the search overlay.
        idle()
        // The bottom navigation is hidden while searching.
        assertEquals(View.GONE, a.nav.visibility)
        // The field shows below the app bar, not under it.
        assertTrue(IntArray(2).also(a.findViewById<View>(R.id.search_text)::getLocationInWindow)[1] >= a.findViewById<View>(R.id.appbar).bottom)
        // The search runs on the keyboard's search action, not while typing.
        a.findViewById<EditText>(R.id.search_text).run { setText("falcon"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        assertTrue(await { a.findViewById<RecyclerView>(R.id.search_results).count() == 4 }) // the stand-in's falcon cards
        // Back must remove the search fragment and bring back the navigation and the pager's
        // bottom padding.
        a.onBackPressed()
        idle()
        assertNull(a.supportFragmentManager.findFragmentByTag("SearchFragment"))
        assertEquals(View.VISIBLE to 56, a.nav.visibility to a.findViewById<View>(R.id.pager_wrapper).paddingBottom)
    }
}

class ComposeTest : MainScreenTestBase() {
    @Test fun composedPostReachesTheServerAndTheHub() {
        val a = startMain().get()
        a.menu.performIdentifierAction(R.id.action_social_post, 0)
        // The post screen is started for a result, with request code 99.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(99, request.requestCode)
        val compose = Robolectric.buildActivity(ComposeActivity::class.java, request.intent).setup().get()
        compose.findViewById<EditText>(R.id.compose_text).setText("Coffee at ten")
        // The post button is found by its label through find.
        compose.window.decorView.find(compose.getString(R.string.compose_post))!!.performClick()
        assertTrue(await { compose.isFinishing })
        // The compose screen finishes with result code 3, which is then passed back to main so
        // that it reloads the hub.
        assertEquals(3, shadowOf(compose).resultCode)
        // The server stores the post as its last card.
        assertEquals("Coffee at ten", cards.getJSONObject(cards.length() - 1).getString("Text"))
        shadowOf(a).receiveResult(request.intent, 3, null)
        assertTrue(await { "Coffee at ten" in a.stream("hub").top().texts() })
    }
}

class BookmarkTest : MainScreenTestBase() {
    @Test fun bookmarkUnbookmarkAndDismissFromTheSummaryMenu() {
        val a = startMain().get()
        val bookmarks = a.stream("bookmarks")
        assertTrue(await { a.stream("hub").count() == 10 && bookmarks.count() == 1 })
        val card = a.stream("hub").top()
        // Each call opens the top card's overflow popup and returns its content, so it is called
        // again before every action.
        val menu = {
            card.findViewById<View>(R.id.overflow_menu).performClick()
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        }
        // The user's bookmark list on the server as JSON text, so the order is compared exactly.
        val mine = { TestBackend.server.state.getJSONObject("favorites").getJSONArray("anna").toString() }
        menu().findViewById<View>(R.id.bookmark_button).performClick()
        // The new bookmark goes at the end: 103 was already there and 101 follows it.
        assertTrue(await { bookmarks.count() == 2 && mine() == "[103,101]" })
        // Once a card is bookmarked, the popup offers to remove it.
        menu().also { assertEquals(a.getString(R.string.menu_bookmarks_remove), it.findViewById<TextView>(R.id.title_bookmark).text) }
            .findViewById<View>(R.id.bookmark_button).performClick()
        assertTrue(await { bookmarks.count() == 1 && mine() == "[103]" })
        menu().findViewById<View>(R.id.dismiss_button).performClick()
        // Dismissing leads to a request for card 101, which is checked in the server log.
        assertTrue(await { "GET cards/card/101/" in TestBackend.server.log })
    }
}

class RefreshTest : MainScreenTestBase() {
    @Test fun pullToRefreshAndRefreshWhenBackOnline() {
        val a = startMain().get()
        val hub = a.stream("hub")
        assertTrue(await { hub.count() == 10 })
        serverAddsCard(960)
        hub.pull()
        // Card 960 has the newest sort key, so after the pull it is at the top.
        assertTrue(await { hub.top().cardData.id == 960 })

        val manager = shadowOf(a.getSystemService(ConnectivityManager::class.java))
        // Sets the active network info and calls every registered callback, because both are read
        // when connectivity changes.
        fun network(up: Boolean) {
            manager.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(if (up) CONNECTED else DISCONNECTED, 1, 0, true, if (up) State.CONNECTED else State.DISCONNECTED))
            manager.networkCallbacks.forEach { if (up) it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1)) }
        }
        // The connectivity banner is the first child of main_content.
        val banner = a.findViewById<ViewGroup>(R.id.main_content).getChildAt(0) as TextView
        network(false)
        idle()
        assertEquals(View.VISIBLE to a.getString(R.string.connectivity_no_network), banner.visibility to banner.text.toString())
        // While offline, pull-to-refresh and search are both disabled.
        assertFalse((hub.parent as View).isEnabled || a.menu.findItem(R.id.action_search).isEnabled)
        serverAddsCard(961)
        network(true)
        // Going back online changes the banner text at once and reloads the hub, which brings in
        // card 961.
        assertEquals(a.getString(R.string.connectivity_back_online), banner.text.toString())
        assertTrue(await { hub.top().cardData.id == 961 })
        // After three seconds the banner is hidden.
        passTime(3000)
        assertEquals(View.GONE, banner.visibility)
    }
}

class OfflineHeaderTest : MainScreenTestBase() {
    @Test fun cardsNotServedOnlineShowTheOfflineHeaderWhileOffline() {
        // The server turns on offline mode for the company before sign-in.
        TestBackend.start().state.getJSONObject("account").getJSONObject("company").put("offlineModeEnabled", true)
        TestBackend.signIn()
        val load = GlobalScope.launch { AuthPreferences.load() } // as the sign-in flow does
        // The load must finish before the activity is built, so the offline setting is known when
        // the cards load.
        assertTrue(await { load.isCompleted })
        val hub = Robolectric.buildActivity(MainActivity::class.java).setup().get().stream("hub")
        assertTrue(await { hub.count() == 10 })
        // The top card was not served while online, so it shows the offline header.
        assertEquals(View.VISIBLE, hub.top().findViewById<View>(R.id.layout_offline_header).visibility)
    }
}

class MessagesTest : MainScreenTestBase() {
    @Test fun pushPromptIsAskedOnceAndSnacksAreAcknowledgedOnce() {
        val controller = startMain()
        val a = controller.get()
        // The push prompt appears on the first start.
        await { ShadowDialog.getLatestDialog() != null }
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(a.getString(R.string.dialog_push_notifications), prompt.findViewById<TextView>(android.R.id.message)?.text.toString())
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Answering the prompt stops it from being shown again.
        assertFalse(PushPreferences.shouldShowPrompt())

        var acted = 0
        var dismissed = 0
        // Snackbars raised while the screen is paused must wait until it resumes.
        controller.pause()
        ErrorNotifier.show(SnackMessage("Card saved", Snackbar.LENGTH_INDEFINITE, { dismissed++ }, "Undo") { acted++ })
        ErrorNotifier.show(SnackMessage("Sync done", Snackbar.LENGTH_SHORT, { dismissed++ }, "OK") {})
        idle()
        val root = a.findViewById<View>(R.id.root)
        assertFalse("Card saved" in root.texts())
        controller.resume()
        assertTrue(await { "Card saved" in root.texts() })
        // Tapping Undo counts as the first snackbar's action.
        root.find("Undo")!!.performClick()
        // Snackbars are shown one at a time, so the second appears only after the first is gone.
        passTime(1000)
        assertTrue("Sync done" in root.texts())
        passTime(10_000)
        // Across both snackbars the action ran once and a dismiss callback ran once.
        assertEquals(1 to 1, acted to dismissed)
        // The snackbar queue is empty once both are done.
        assertNull(ErrorNotifier.snackMessages.value)
        controller.pause()
        // A second start must not prompt again, so the latest dialog is still the first prompt.
        startMain()
        idle()
        assertSame(prompt, ShadowDialog.getLatestDialog())
    }
}

class ChatNotificationTest : MainScreenTestBase() {
    @Test fun chatNotificationOpensTheChatTab() {
        val notification = Intent(MainActivity.ACTION_CHAT_NOTIFICATION)
        val controller = startMain(notification)
        val a = controller.get()
        // The chat-notification action opens page 2, the chat tab.
        assertTrue(await { a.pager.currentItem == 2 && a.nav.selectedItemId == R.id.chat })
        a.findViewById<View>(R.id.tasks).performClick()
        // A new notification Intent to the running activity switches back to chat.
        controller.newIntent(notification)
        assertEquals(2, a.pager.currentItem)
    }
}

class PushedCardTest : MainScreenTestBase() {
    @Test fun pushedCardOpensAsSummaryAndThenInDetail() {
        TestBackend.signIn()
        // PushActivity gets card id 104 through the card id extra.
        val push = Robolectric.buildActivity(PushActivity::class.java, Intent().putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 104)).setup().get()
        val box = push.findViewById<FrameLayout>(R.id.push_card_container)
        assertTrue(await { box.childCount > 0 })
        val summary = box.getChildAt(0) as SummaryCard
        assertTrue("Falcon sprint review" in summary.texts() && "GET cards/card/104/" in TestBackend.server.log)
        // A raw down-up pair at (20, 20) taps the summary card.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { summary.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 20f, 20f, 0)) }
        // The tap starts CardDetailActivity for a result, with request code 5555 and the same card
        // id.
        val detail = shadowOf(push).nextStartedActivityForResult
        assertEquals(listOf(CardDetailActivity::class.java.name, 5555, 104),
            detail.run { listOf(intent.component?.className, requestCode, intent.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 0)) })
    }
}

/**
 * The optional Intent lets a test start the screen with an action.
 */
private fun startMain(intent: Intent? = null) = TestBackend.signIn().let { Robolectric.buildActivity(MainActivity::class.java, intent).setup() }

/**
 * Read again on every access, so changes to the server state are always seen.
 */
private val cards get() = TestBackend.server.state.getJSONArray("cards")
/**
 * The ViewPager is the first child of pager_wrapper.
 */
private val MainActivity.pager get() = findViewById<FrameLayout>(R.id.pager_wrapper).getChildAt(0) as ViewPager
private val MainActivity.nav get() = findViewById<BottomNavigationView>(R.id.navigation)
private val MainActivity.menu get() = findViewById<Toolbar>(R.id.toolbar).menu

/**
 * Streams are matched by the fragment argument; first throws if no fragment has that kind.
 */
private fun MainActivity.stream(kind: String): RecyclerView = supportFragmentManager.fragments
    .first { it.arguments?.getString("com.prilavik.one.CardStreamFragment.ARG_STREAM") == kind }.requireView().findViewById(R.id.card_stream)

/**
 * A navigation item counts as badged when any direct child is a TextView.
 */
private fun MainActivity.badged(id: Int) = findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).any { g.getChildAt(it) is TextView } }
private fun RecyclerView.count() = adapter?.itemCount ?: 0
/**
 * The first laid-out row's first child, cast to SummaryCard; the cast fails if that row is not a
 * card.
 */
private fun RecyclerView.top() = (getChildAt(0) as ViewGroup).getChildAt(0) as SummaryCard

private fun View.texts(): List<String> =
    if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull((this as? TextView)?.text?.toString())
/**
 * Returns the first TextView, in depth-first order, whose text equals the given string exactly.
 */
private fun View.find(text: String): View? =
    if (this is ViewGroup) (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) } else takeIf { (it as? TextView)?.text == text }

/**
 * idle runs only what is due now; passTime also moves the looper clock forward and runs what falls
 * due.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idle()
private fun passTime(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Drags the list down; Robolectric draws no animation, so the listener the spinner's end would call is called here. */
private fun RecyclerView.pull() = (parent as SwipeRefreshLayout).run {
    // The finger moves 390 px down, from y 10 to y 400, far enough to start a refresh.
    listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)
        .forEach { (action, y) -> dispatchTouchEvent(MotionEvent.obtain(0, 0, action, width / 2f, y, 0)) }
    // The private listener is read by reflection; if the drag did not start a refresh, nothing is
    // called.
    if (isRefreshing) (SwipeRefreshLayout::class.java.getDeclaredField("mListener").also { it.isAccessible = true }
        .get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/**
 * The current time as SortKey makes the new card sort as the newest, at the top of the hub.
 */
private fun serverAddsCard(id: Int) = cards.put(JSONObject().put("Id", id).put("DefinitionKey", "news")
    .put("InstanceId", "news-$id").put("AppId", "news").put("Title", "News $id").put("SortKey", System.currentTimeMillis()))
