package com.prilavik.one.main

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.TestBackend.await
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.social.view.ui.ComposeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

private val cards get() = TestBackend.server.state.getJSONArray("cards")

@RunWith(RobolectricTestRunner::class)
class BadgesTest {
    @Test
    fun badgesFollowTasksChatAndNewCards() {
        val a = startMain().get()
        assertTrue(await { a.badged(R.id.tasks) && a.badged(R.id.chat) })
        assertFalse(a.badged(R.id.notification_center))

        a.findViewById<View>(R.id.tasks).performClick()
        for (i in 0 until cards.length()) cards.getJSONObject(i).put("Completed", true)
        (a.stream("tasks").parent as SwipeRefreshLayout).pull()
        assertTrue(await { !a.badged(R.id.tasks) })

        serverAddsCard(950, "Lunch moved to noon")
        a.refresh() // as a card's action asks
        assertTrue(await { a.badged(R.id.notification_center) && a.stream("hub").count() == 11 })
        a.findViewById<View>(R.id.notification_center).performClick()
        assertFalse(a.badged(R.id.notification_center))
    }
}

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Test
    fun searchOverlayFindsCardsAndBackClosesIt() {
        val a = startMain().get()
        a.menu.performIdentifierAction(R.id.action_search, 0)
        idle()
        assertEquals(View.GONE, a.nav.visibility)
        a.findViewById<EditText>(R.id.search_text).run { setText("falcon"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        assertTrue(await { a.findViewById<RecyclerView>(R.id.search_results).count() == 4 })
        assertTrue(TestBackend.server.log.any { it.startsWith("GET cards/search") })

        a.onBackPressed()
        idle()
        assertEquals(null, a.supportFragmentManager.findFragmentByTag("SearchFragment"))
        assertEquals(View.VISIBLE, a.nav.visibility)
        assertEquals(56, a.findViewById<View>(R.id.pager_wrapper).paddingBottom)
    }
}

@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    @Test
    fun composedPostReachesTheServerAndTheHub() {
        val a = startMain().get()
        a.menu.performIdentifierAction(R.id.action_social_post, 0)
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(99, request.requestCode)
        val compose = Robolectric.buildActivity(ComposeActivity::class.java, request.intent).setup().get()
        compose.findViewById<EditText>(R.id.compose_text).setText("Coffee at ten")
        compose.window.decorView.find(compose.getString(R.string.compose_post))!!.performClick()
        assertTrue(await { compose.isFinishing })
        assertEquals(3, shadowOf(compose).resultCode)
        assertEquals("Coffee at ten", cards.getJSONObject(cards.length() - 1).getString("Text"))

        shadowOf(a).receiveResult(request.intent, 3, null)
        assertTrue(await { "Coffee at ten" in a.stream("hub").top().texts() })
    }
}

@RunWith(RobolectricTestRunner::class)
class BookmarkTest {
    @Test
    fun bookmarkUnbookmarkAndDismissFromTheSummaryMenu() {
        val a = startMain().get()
        val bookmarks = a.stream("bookmarks")
        assertTrue(await { a.stream("hub").count() == 10 && bookmarks.count() == 1 })
        val card = a.stream("hub").top()
        val menu = {
            card.findViewById<View>(R.id.overflow_menu).performClick()
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        }
        val mine = { TestBackend.server.state.getJSONObject("favorites").getJSONArray("anna").toString() }

        menu().findViewById<View>(R.id.bookmark_button).performClick()
        assertTrue(await { bookmarks.count() == 2 && mine() == "[103,101]" })
        val second = menu()
        assertEquals(a.getString(R.string.menu_bookmarks_remove), second.findViewById<TextView>(R.id.title_bookmark).text)
        second.findViewById<View>(R.id.bookmark_button).performClick()
        assertTrue(await { bookmarks.count() == 1 && mine() == "[103]" })

        menu().findViewById<View>(R.id.dismiss_button).performClick()
        assertTrue(await { "GET cards/card/101/" in TestBackend.server.log })
    }
}

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    @Test
    fun pullToRefreshAndRefreshWhenBackOnline() {
        val a = startMain().get()
        val hub = a.stream("hub")
        assertTrue(await { hub.count() == 10 })
        serverAddsCard(960, "Parking closed")
        (hub.parent as SwipeRefreshLayout).pull()
        assertTrue(await { hub.top().cardData.id == 960 })

        val manager = a.getSystemService(ConnectivityManager::class.java)
        val network = shadowOf(manager)
        val connected = manager.activeNetworkInfo
        val banner = a.findViewById<ViewGroup>(R.id.main_content).getChildAt(0) as TextView
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        network.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        idle()
        assertEquals(View.VISIBLE to a.getString(R.string.connectivity_no_network), banner.visibility to banner.text.toString())
        assertFalse((hub.parent as SwipeRefreshLayout).isEnabled)
        assertFalse(a.menu.findItem(R.id.action_search).isEnabled)

        serverAddsCard(961, "Parking open again")
        network.setActiveNetworkInfo(connected)
        network.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        assertEquals(a.getString(R.string.connectivity_back_online), banner.text.toString())
        assertTrue(await { hub.top().cardData.id == 961 })
        passTime(3000)
        assertEquals(View.GONE, banner.visibility)
    }
}

@RunWith(RobolectricTestRunner::class)
class PushedCardTest {
    @Test
    fun pushedCardOpensAsSummaryAndThenInDetail() {
        TestBackend.signIn()
        val push = Robolectric.buildActivity(PushActivity::class.java, Intent().putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 104)).setup().get()
        val box = push.findViewById<FrameLayout>(R.id.push_card_container)
        assertTrue(await { box.childCount > 0 })
        val summary = box.getChildAt(0) as SummaryCard
        assertTrue("Falcon sprint review" in summary.texts())
        assertTrue("GET cards/card/104/" in TestBackend.server.log)

        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { summary.dispatchTouchEvent(MotionEvent.obtain(t, t, it, 20f, 20f, 0)) }
        val detail = shadowOf(push).nextStartedActivityForResult
        assertEquals(CardDetailActivity::class.java.name to 5555, detail.intent.component?.className to detail.requestCode)
        assertEquals(104, detail.intent.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 0))
    }
}
