/*
 * Drives a card's detail screen as a user would, through CardUi, against StubServer's cards. It
 * checks the intents the screen starts, the dialogs it shows and the state the server records.
 * Outside apps for share, mail and dial are registered on the shadow package manager before a test
 * opens the card, so those implicit intents have a matching activity. Each test opens its own card
 * screen, and the last test changes the server's definitions directly.
 */
package com.prilavik.one.actions

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.actions.CardUi.app
import com.prilavik.one.actions.CardUi.dialog
import com.prilavik.one.actions.CardUi.open
import com.prilavik.one.actions.CardUi.started
import com.prilavik.one.actions.CardUi.tap
import com.prilavik.one.actions.CardUi.texts
import com.prilavik.one.activities.BrowserActivity
import com.prilavik.one.actions2.ButtonAction
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import com.prilavik.one.microapp.view.ui.MicroAppFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The actions of a card that work on the device: share, links, other screens, the action row. */
@RunWith(RobolectricTestRunner::class)
class CardActionsTest {

    /** An app on the device that handles [action]. */
    private fun handler(action: String, scheme: String? = null, type: String? = null) {
        // One component per action, named after it, in a package other than the app's own.
        val c = ComponentName("other.app", "other.app.$action")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(c)
            // An implicit intent matches only a filter with CATEGORY_DEFAULT. The scheme and type
            // narrow the filter when they are given.
            addIntentFilterForActivity(c, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); scheme?.let { addDataScheme(it) }; type?.let { addDataType(it) } })
        }
    }

    @Test
    fun shareOpensTheChooserAndSendsTheMetric() {
        handler(Intent.ACTION_SEND, type = "text/plain")
        val a = open(130)
        tap(a, "Share")
        // The share is wrapped in a chooser; the actual send intent is carried in its
        // EXTRA_INTENT.
        val chooser = started(a)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals("Falcon workshop on Friday at 10:00 in Munich", text)
        // The metric is posted in the background, so the test waits until the first metric the
        // server recorded carries CardId 130.
        assertTrue(TestBackend.await { TestBackend.server.state.optJSONArray("metrics")?.optJSONObject(0)?.optInt("CardId") == 130 })
    }

    @Test
    fun navigateToAnotherScreenAndGoBack() {
        // Only signs in, because this screen is a micro app rather than a card.
        CardUi.signIn()
        val intent = Intent(app, MicroAppActivity::class.java).putExtra(MicroAppActivity.EXTRA_APP_ID, "team-app")
        val a = Robolectric.buildActivity(MicroAppActivity::class.java, intent).setup().get()
        // Looks the fragment up again on every call, so it sees whichever screen the content holds
        // at that time.
        val screen = { (a.supportFragmentManager.findFragmentById(R.id.micro_app_content) as? MicroAppFragment)?.screen?.name }
        // Waits for both the screen name and its button text, since the views appear only after
        // the screen's data.
        assertTrue(TestBackend.await { screen() == "MainScreen" && "Details" in texts(a) })
        tap(a, "Details")
        assertTrue(TestBackend.await { screen() == "DetailsScreen" && "Back" in texts(a) })
        tap(a, "Back")
        assertTrue(TestBackend.await { screen() == "MainScreen" })
    }

    @Test
    fun refreshAndCloseRebuildTheScreen() {
        val a = open(130)
        val content = a.findViewById<ViewGroup>(R.id.screen_content)
        for (action in listOf("Refresh", "Close")) {
            // A rebuilt screen puts a different instance at this position.
            val before = content.getChildAt(0)
            a.findViewById<View>(R.id.middle_action_button).performClick()
            val more = dialog { it.listView?.adapter?.count == 2 }!!
            // Picks the position by the ButtonAction's text, so the test does not depend on the
            // order of items.
            more.listView.performItemClick(null, (0 until 2).first { (more.listView.adapter.getItem(it) as ButtonAction).text == action }, 0)
            // !== compares identity, so a view that was only refreshed in place does not pass.
            assertTrue(TestBackend.await { content.childCount > 0 && content.getChildAt(0) !== before })
        }
    }

    @Test
    fun linkEmailAndPhoneOpenTheirApps() {
        // VIEW is registered for mailto and DIAL for tel, matching the email and phone fields.
        handler(Intent.ACTION_VIEW, scheme = "mailto")
        handler(Intent.ACTION_DIAL, scheme = "tel")
        val a = open(130)
        tap(a, "pages/welcome")
        val link = started(a)!!
        // Links open in the app's own BrowserActivity.
        assertEquals(BrowserActivity::class.java.name, link.component?.className)
        // startsWith accepts anything the app appends after the path.
        assertTrue(link.dataString!!.startsWith(TestBackend.server.baseUrl() + "pages/welcome"))
        tap(a, "falcon@prilavik.example")
        // Subject and body are percent-encoded: spaces as %20 and the colon as %3A.
        assertEquals("mailto:?subject=Falcon%20workshop&body=Falcon%20workshop%20on%20Friday%20at%2010%3A00%20in%20Munich&to=falcon%40prilavik.example",
            started(a)!!.dataString)
        tap(a, "Call the organisers")
        assertEquals("tel:+49 89 7654321", started(a)!!.dataString)
    }

    @Test
    fun openAnotherCardAnAppAndAChat() {
        val a = open(130)
        tap(a, "Open the travel expenses")
        val card = started(a)!!
        // Each pair checks the class and the extra in one assert; 0 is returned when the extra is
        // missing.
        assertEquals(CardDetailActivity::class.java.name to 101, card.component?.className to card.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 0))
        tap(a, "Open the team app")
        val microApp = started(a)!!
        assertEquals(MicroAppActivity::class.java.name to "team-app", microApp.component?.className to microApp.getStringExtra(MicroAppActivity.EXTRA_APP_ID))
        tap(a, "Open the team chat")
        val chat = started(a)!!
        // The channel id must be a Long extra to match 1L; an Int extra would read as the default
        // 0.
        assertEquals(ConversationActivity::class.java.name to 1L, chat.component?.className to chat.getLongExtra("com.prilavik.one.EXTRA_CHANNEL_ID", 0))
        assertEquals("com.prilavik.one.CHAT_NOTIFICATION_RECEIVED", chat.action)
    }

    @Test
    fun actionRowShowsTwoButtonsAndTheRestUnderMore() {
        val a = open(130)
        val left = a.findViewById<ViewGroup>(R.id.left_action_button)
        val right = a.findViewById<ViewGroup>(R.id.right_action_button)
        // Child 1 of each button group is its TextView label.
        assertEquals(listOf("Submit", "Share"), listOf(left, right).map { (it.getChildAt(1) as android.widget.TextView).text.toString() })
        a.findViewById<View>(R.id.middle_action_button).performClick()
        // Only the number of items matters here, so the dialog is closed straight away.
        dialog { it.listView?.adapter?.count == 2 }!!.dismiss()
        assertTrue(left.isEnabled && right.isEnabled)
        // A card whose app is disabled (locked) shows its actions disabled.
        TestBackend.server.state.getJSONObject("definitions").getJSONObject("vacation-request").put("IsEnabled", false)
        val locked = open(102)
        // Fails if either of the two buttons is still enabled.
        assertFalse(listOf(R.id.left_action_button, R.id.right_action_button).any { locked.findViewById<View>(it).isEnabled })
    }
}
