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

@RunWith(RobolectricTestRunner::class)
class CardStreamTest {

    private val cards get() = TestBackend.server.state.getJSONArray("cards")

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
        a.refresh() // a card's action asks for new cards
        assertTrue(await { a.badged(R.id.notification_center) })
        a.findViewById<View>(R.id.notification_center).performClick()
        assertFalse(a.badged(R.id.notification_center))
    }

    @Test
    fun searchOverlayFindsCardsAndBackClosesIt() {
        val a = startMain().get()
        a.menu.performIdentifierAction(R.id.action_search, 0)
        idle()
        assertEquals(View.GONE, a.nav.visibility)
        a.findViewById<EditText>(R.id.search_text).run { setText("falcon"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        val results = a.findViewById<RecyclerView>(R.id.search_results)
        assertTrue(await { results.count() == 4 })
        assertTrue(TestBackend.server.log.any { it.startsWith("GET cards/search") })

        a.onBackPressed()
        idle()
        assertEquals(null, a.supportFragmentManager.findFragmentByTag("SearchFragment"))
        assertEquals(View.VISIBLE, a.nav.visibility)
        assertEquals(56, a.findViewById<View>(R.id.pager_wrapper).paddingBottom)
    }

    @Test
    fun composedPostReachesTheServerAndTheHub() {
        val a = startMain().get()
        a.menu.performIdentifierAction(R.id.action_social_post, 0)
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(99, request.requestCode)
        val compose = Robolectric.buildActivity(ComposeActivity::class.java, request.intent).setup().get()
        compose.findViewById<EditText>(R.id.compose_text).setText("Coffee at ten in the lobby")
        compose.window.decorView.find(compose.getString(R.string.compose_post))!!.performClick()
        assertTrue(await { compose.isFinishing })
        assertEquals(3, shadowOf(compose).resultCode)
        assertEquals("Coffee at ten in the lobby", cards.getJSONObject(cards.length() - 1).getString("Text"))

        shadowOf(a).receiveResult(request.intent, 3, null)
        val hub = a.stream("hub")
        assertTrue(await { "Coffee at ten in the lobby" in hub.top().texts() })
    }

    @Test
    fun bookmarkUnbookmarkAndDismissFromTheSummaryMenu() {
        val a = startMain().get()
        val hub = a.stream("hub")
        val bookmarks = a.stream("bookmarks")
        assertTrue(await { hub.count() > 0 && bookmarks.count() == 1 })
        val card = hub.top()
        val id = card.cardData.id
        val menu = {
            card.findViewById<View>(R.id.overflow_menu).performClick()
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        }
        val mine = { TestBackend.server.state.getJSONObject("favorites").getJSONArray("anna").toString() }

        menu().findViewById<View>(R.id.bookmark_button).performClick()
        assertTrue(await { bookmarks.count() == 2 && "$id" in mine() })
        val second = menu()
        assertEquals(a.getString(R.string.menu_bookmarks_remove), second.findViewById<TextView>(R.id.title_bookmark).text)
        second.findViewById<View>(R.id.bookmark_button).performClick()
        assertTrue(await { bookmarks.count() == 1 && "$id" !in mine() })

        menu().findViewById<View>(R.id.dismiss_button).performClick()
        assertTrue(await { "GET cards/card/$id/" in TestBackend.server.log })
    }

    @Test
    fun pullToRefreshAndRefreshWhenBackOnline() {
        val a = startMain().get()
        val hub = a.stream("hub")
        assertTrue(await { hub.count() > 0 })
        serverAddsCard(960, "Parking closed")
        (hub.parent as SwipeRefreshLayout).pull()
        assertTrue(await { hub.top().cardData.id == 960 })

        val network = shadowOf(a.getSystemService(ConnectivityManager::class.java))
        val connected = a.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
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

    @Test
    fun pushedCardOpensAsSummaryAndThenInDetail() {
        TestBackend.signIn()
        serverAddsCard(970, "Fire drill at three")
        val push = Robolectric.buildActivity(PushActivity::class.java,
            Intent().putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 970)).setup().get()
        val box = push.findViewById<FrameLayout>(R.id.push_card_container)
        assertTrue(await { box.childCount > 0 })
        val summary = box.getChildAt(0) as SummaryCard
        assertTrue("Fire drill at three" in summary.texts())
        assertTrue("GET cards/card/970/" in TestBackend.server.log)

        val t = SystemClock.uptimeMillis()
        summary.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        summary.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20f, 20f, 0))
        val detail = shadowOf(push).nextStartedActivityForResult
        assertEquals(CardDetailActivity::class.java.name to 5555, detail.intent.component?.className to detail.requestCode)
        assertEquals(970, detail.intent.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 0))
    }
}
