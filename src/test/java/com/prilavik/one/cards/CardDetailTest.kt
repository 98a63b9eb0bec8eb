/*
 * Robolectric tests of the card detail screen, mostly on card 120, whose definition holds one
 * field of each kind. They cover the views built per field, the offline banner and rounded header,
 * the image carousel, the picker and a micro app opened from the card. Screens are opened and
 * tapped through the CardUi helpers. offlineMode and network change the server settings and the
 * connectivity and then give the app time to take them up. Each test waits with await rather than
 * assuming that layout or loading finish at once.
 */
package com.prilavik.one.cards

import android.content.Intent
import android.graphics.drawable.ShapeDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.TestBackend.await
import com.prilavik.one.actions.CardUi
import com.prilavik.one.actions.CardUi.app
import com.prilavik.one.actions.CardUi.dialog
import com.prilavik.one.actions.CardUi.message
import com.prilavik.one.actions.CardUi.open
import com.prilavik.one.actions.CardUi.started
import com.prilavik.one.actions.CardUi.tap
import com.prilavik.one.actions.CardUi.texts
import com.prilavik.one.actions.CardUi.views
import com.prilavik.one.activities.ImageZoomActivity
import com.prilavik.one.auth.dataaccess.checkUnlocked
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.cards.view.ui.RoundedShape
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import com.prilavik.one.views.AppCarouselField
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

/** The card detail screen and its fields, on the stand-in's "Field showcase" card (120). */
@RunWith(RobolectricTestRunner::class)
class CardDetailTest {

    private fun texts(v: View) = views(v).mapNotNull { (it as? TextView)?.text?.toString() }

    /** The server turns the account's offline mode on or off; the app loads its settings as at the start. */
    private fun offlineMode(on: Boolean) {
        // The change goes into the backend's company settings; checkUnlocked(false) then loads the
        // settings again.
        TestBackend.server.state.getJSONObject("account").getJSONObject("company").put("offlineModeEnabled", on)
        // checkUnlocked runs in a coroutine, and the test waits for it to finish, so the new
        // settings are in place before any assertion.
        val load = GlobalScope.launch { checkUnlocked(false) }
        assertTrue(await { load.isCompleted })
    }

    private fun network(connected: NetworkInfo?) {
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // A null argument means offline: a Wi-Fi NetworkInfo in the DISCONNECTED state becomes the
        // active one.
        manager.setActiveNetworkInfo(connected ?: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        // Setting the active info alone calls no callbacks, so each registered callback is told of
        // the loss or the new network directly.
        manager.networkCallbacks.forEach { if (connected == null) it.onLost(ShadowNetwork.newInstance(1)) else it.onAvailable(ShadowNetwork.newInstance(1)) }
        await { true }
    }

    @Test
    fun detailScreenShowsHeaderTitleAndFieldsFromTheDefinition() {
        val a = open(120)
        val content = a.findViewById<ViewGroup>(R.id.screen_content)
        // One view per field of the definition, in its order.
        assertEquals(listOf("CardTitleView", "TextView", "TextView", "ButtonView", "LinkActionView", "ImageView", "ImageView", "AppCarouselField",
            "AppEmailField", "ButtonView", "OpenCardView", "OpenChatView", "ButtonView", "LinearLayout", "View", "WebView", "VideoView",
            "AudioView", "MapView", "LinearLayout", "LinearLayout", "LinearLayout", "LinearLayout", "TextView", "FooterBar"),
            content.children.map { it.javaClass.simpleName }.toList())
        val shown = texts(a)
        listOf("Showcase", "Field showcase", "Requested by Anna Berg", "Show a message", "Read the help page", "anna@prilavik.example",
            "Write to Anna Berg", "Call Anna Berg", "Open the expense card", "Open the project chat", "Open the team app", "412.50 EUR",
            "4711", "Current position (52.50, 13.39)", "Workshop Munich (48.137, 11.575)", "Priority", "Trip to the Falcon workshop",
            "Urgent", "Train: 112.50 EUR", "Travel policy", "Need help?").forEach { assertTrue(it, it in shown) }
        assertTrue(shown.any { it.contains("Due in 3 days.") })
        // The child at index 5 is the first image field, and it already has a drawable.
        assertTrue((content.getChildAt(5) as ImageView).drawable != null)
        // A picture stays within its field's Height (48 dp); the stand-in's is 160 px high.
        val picture = content.getChildAt(6) as ImageView
        assertTrue(await { picture.drawable != null && picture.height == ImageUtils.dpToPx(48) })
        // Index 15 is the WebView entry in the list above; its view tree holds exactly one
        // WebView.
        val page = views(content.getChildAt(15)).filterIsInstance<android.webkit.WebView>().single()
        // HTML content reaches the page through loadDataWithBaseURL, so its data is checked there.
        assertEquals("<h3>Field showcase</h3><p>Every kind of field on one card</p>", shadowOf(page).lastLoadDataWithBaseURL.data)
        // The tabs field shows the tab chosen.
        views(content).filterIsInstance<TabLayout>().single().getTabAt(1)!!.view.performClick()
        assertTrue("Approved by the team lead" in texts(a))
        // The header carries the app's header action.
        a.findViewById<ViewGroup>(R.id.toolbar).children.filterIsInstance<ImageButton>().single().performClick()
        assertEquals("This card shows every field type.", message(dialog()))
        // A card the server does not have ends in an error message.
        val missing = Intent(app, CardDetailActivity::class.java).putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 999)
        Robolectric.buildActivity(CardDetailActivity::class.java, missing).setup()
        // The header action's dialog may still be the latest one, so the test looks for a showing
        // dialog with a different message.
        assertEquals(app.getString(R.string.error_card_data_not_found), message(dialog { it.isShowing && message(it) != "This card shows every field type." }))
    }

    @Test
    fun screenRecreatedClosesWhenItsCardLeavesThePool() {
        CardUi.signIn()
        val screen = Robolectric.buildActivity(CardDetailActivity::class.java,
            Intent(app, CardDetailActivity::class.java).putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 120)).setup()
        // The test waits until card 120 is in the repository, so that eviction has a card to
        // remove.
        assertTrue(await { CardRepository.getCard(120) != null })
        val old = screen.get()
        screen.recreate()
        // The card is evicted after recreate: the recreated screen must close, while the old
        // instance is not marked as finishing.
        GlobalScope.launch { CardRepository.evictCard(CardRepository.getCard(120)!!) }
        assertTrue(await { screen.get().isFinishing })
        assertFalse(old.isFinishing)
    }

    @Test
    fun offlineBannerAndRoundedHeaderFollowCardAndConnection() {
        TestBackend.signIn()
        // The connected network info is kept so the connection can be restored later.
        val connected = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        offlineMode(true)
        val a = open(120) // not available offline, rounded header
        // The banner is the parent of the offline header text view.
        val banner = a.findViewById<View>(R.id.tv_offlineheadertext).parent as View
        assertEquals(View.VISIBLE, banner.visibility)
        assertTrue((a.findViewById<View>(R.id.toolbar).background as ShapeDrawable).shape is RoundedShape)
        offlineMode(false)
        assertEquals(View.GONE, banner.visibility)
        network(null)
        // With offline mode off, losing the connection still shows the banner on this card.
        assertEquals(View.VISIBLE, banner.visibility)
        network(connected)
        assertEquals(View.GONE, banner.visibility)

        offlineMode(true)
        val plain = open(101) // available offline, plain header
        // A card that is available offline has no banner view at all.
        assertNull(plain.findViewById<View>(R.id.tv_offlineheadertext))
        assertFalse(plain.findViewById<View>(R.id.toolbar).background is ShapeDrawable)
        offlineMode(false)
    }

    @Test
    fun carouselPagesThroughItsFramesAndATapOpensTheImageViewer() {
        val a = open(120)
        val pager = views(a.window.decorView).filterIsInstance<AppCarouselField>().single().findViewById<ViewPager>(R.id.view_pager)
        assertEquals(3, pager.adapter!!.count)
        // Finds the pager child whose only text is the given caption.
        val frame = { caption: String -> pager.children.firstOrNull { texts(it) == listOf(caption) } }
        pager.currentItem = 1
        // Moving to page 2 makes the pager create the third frame.
        pager.currentItem = 2
        await { frame("Anna Berg") != null }
        frame("Anna Berg")!!.performClick()
        val zoom = TestBackend.nextStarted(a)!!
        assertEquals(ImageZoomActivity::class.java.name, zoom.component?.className)
        // The image URL must begin with the server's media path; anything after it is not checked.
        assertTrue(zoom.getStringExtra("com.prilavik.one.EXTRA_IMAGE_URL")!!.startsWith(TestBackend.server.baseUrl() + "media/falcon-3.png"))
        val viewer = Robolectric.buildActivity(ImageZoomActivity::class.java, zoom).setup().get()
        assertEquals("Anna Berg", viewer.findViewById<TextView>(R.id.caption).text.toString())
    }

    @Test
    fun pickerStoresItsChoiceUnderItsNameAndRunsItsAction() {
        val a = open(120)
        val spinner = a.findViewById<Spinner>(R.id.picker_spinner)
        // The first entry is null, meaning no choice, followed by the three options.
        assertEquals(listOf(null, "Low", "Normal", "High"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        val model = CardRepository.getCard(120)!!.data().settings
        // Index 3 selects "High".
        spinner.setSelection(3)
        // The choice is stored under the field's name, together with a PriorityChosen flag set to
        // true.
        assertTrue(await { model.getValue("PriorityChosen") == true })
        assertEquals("High", model.getValue("Priority"))
        // The action rebuilds the screen, which shows the choice.
        assertTrue(await { a.findViewById<Spinner>(R.id.picker_spinner).let { it !== spinner && it.selectedItem == "High" } })
    }

    @Test
    fun microAppOpensOnItsTabbedScreens() {
        val card = open(120)
        tap(card, "Open the team app")
        // started(card) gives the intent that the tap started, which is used to build
        // MicroAppActivity.
        val a = Robolectric.buildActivity(MicroAppActivity::class.java, started(card)).setup().get()
        val tabs = { a.findViewById<TabLayout>(R.id.tab_layout) }
        assertTrue(await { tabs()?.tabCount == 2 }) // the Admin tab is hidden: ShowAdmin is false
        assertTrue("GET apps/team-app" in TestBackend.server.log)
        assertEquals(listOf("Team app", "Team", "Links"), texts(a).filter { it in listOf("Team app", "Team", "Links", "Admin") })
        val pager = a.findViewById<ViewPager>(R.id.view_pager)
        // Collects the texts of each pager child, one list per tab page.
        val pages = pager.children.map { texts(it) }.toList()
        // Each tab's page shows its fields above its own footer, else the screen's.
        assertTrue(pages.any { "Clara Dahl" in it && "Help" in it && "Details" in it })
        // This page lacks "Help", so it shows its own footer instead of the screen's.
        assertTrue(pages.any { "pages/team" in it && "About" in it && "Help" !in it })
        tabs().getTabAt(1)!!.view.performClick()
        // Clicking the second tab moves the pager to page 1.
        assertEquals(1, pager.currentItem)
    }
}
