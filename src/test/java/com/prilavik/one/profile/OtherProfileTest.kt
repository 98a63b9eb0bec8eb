/*
 * Robolectric tests open another user's profile and channel profiles by passing a profile id and
 * ProfileType as extras, then check the actions each kind offers. handled registers a resolver for
 * one exact intent, so the screen finds an app to launch it, and launched intents are compared
 * with filterEquals. Server effects are read back from TestBackend's JSON state and its request
 * log.
 */
package com.prilavik.one.profile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.Button
import androidx.core.widget.doAfterTextChanged
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.view.ui.ProfileActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtherProfileTest {

    /** Opens a profile with the extras the app's callers send. */
    private fun open(id: Long, type: ProfileType): ProfileActivity {
        TestBackend.signIn()
        val intent = Intent(getApplication(), ProfileActivity::class.java)
            .putExtra("com.prilavik.one.EXTRA_PROFILE_ID", id).putExtra("com.prilavik.one.EXTRA_PROFILE_TYPE", type)
        // Signing in comes before the build, because setup() creates and resumes the activity,
        // which starts loading the profile at once.
        return Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
    }

    /**
     * A resolver with arbitrary package and class names is registered for exactly this action and
     * URI; the intent is returned for later comparison.
     */
    private fun handled(action: String, uri: String) = Intent(action, Uri.parse(uri)).also {
        shadowOf(getApplication().packageManager).addResolveInfoForIntent(it, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "x"; name = "X" } })
    }

    @Test
    fun userProfileOffersCallMailAndNewChat() {
        val call = handled(Intent.ACTION_DIAL, "tel:+46 8 555 0102")
        val mail = handled(Intent.ACTION_VIEW, "mailto:ben@prilavik.example")
        val ben = open(1002, ProfileType.USER)
        assertTrue(TestBackend.await { ben.text(R.id.name) == "Ben Carter" })
        ben.findViewById<View>(R.id.call_phone).performClick()
        // filterEquals compares action, data, type, component and categories but not extras, so
        // only the dial target is checked.
        assertTrue(TestBackend.nextStarted(ben)!!.filterEquals(call))
        ben.findViewById<View>(R.id.send_mail).performClick()
        assertTrue(TestBackend.nextStarted(ben)!!.filterEquals(mail))

        ben.findViewById<View>(R.id.new_chat).performClick()
        var chat: Intent? = null
        // A new chat is created on the server before the conversation opens, so the intent is
        // captured once it appears.
        assertTrue(TestBackend.await { TestBackend.nextStarted(ben)?.also { chat = it } != null })
        assertEquals(ConversationActivity::class.java.name, chat!!.component!!.className)
        val id = chat!!.getLongExtra(ConversationActivity.EXTRA_CHANNEL_ID, -1)
        val channels = TestBackend.server.state.getJSONObject("chat").getJSONArray("channels")
        val created = (0 until channels.length()).map { channels.getJSONObject(it) }.single { it.getLong("Id") == id }
        // Exactly one channel has the returned id, and its members are the signed-in user followed
        // by the profile's user.
        assertEquals("[1001,1002]", created.getJSONArray("MemberIds").toString())
    }

    @Test
    fun channelSubscribesUnsubscribesAndRollsBackWhenRefused() {
        val channels = TestBackend.server.state.getJSONObject("profile").getJSONObject("channels")
        fun subscribers(id: String) = channels.getJSONObject(id).getJSONArray("Subscribers").toString()
        val lunch = open(502, ProfileType.CHANNEL)
        val button = lunch.findViewById<Button>(R.id.subscribe_button)
        // Text, enabled state and visibility must all match, so a button disabled while a request
        // is pending does not count.
        fun shows(text: String) = button.text.toString() == text && button.isEnabled && button.visibility == View.VISIBLE
        assertTrue(TestBackend.await { lunch.text(R.id.name) == "Lunch club" && shows("Subscribe") })
        button.performClick()
        // Subscribing appends the signed-in id after the existing subscriber, and unsubscribing
        // removes only that id.
        assertTrue(TestBackend.await { subscribers("502") == "[1002,1001]" && shows("Subscribed") })
        button.performClick()
        assertTrue(TestBackend.await { subscribers("502") == "[1002]" && shows("Subscribe") })

        // The channel became mandatory after it was shown: the stand-in refuses, the button rolls back.
        val falcon = open(1, ProfileType.CHANNEL).findViewById<Button>(R.id.subscribe_button)
        assertTrue(TestBackend.await { falcon.visibility == View.VISIBLE && falcon.text.toString() == "Subscribed" })
        // The server now treats the channel as mandatory, so the unsubscribe request is refused.
        channels.getJSONObject("1").put("Mandatory", true)
        val shown = mutableListOf<String>()
        // Only distinct consecutive texts are recorded, so the brief optimistic change and the
        // rollback show up as two entries.
        falcon.doAfterTextChanged { t -> if (shown.lastOrNull() != t.toString()) shown += t.toString() }
        falcon.performClick()
        // The DELETE must reach the server and both texts must be seen: the button first shows
        // Subscribe, then rolls back to Subscribed, and the subscriber list stays unchanged.
        assertTrue(TestBackend.await { TestBackend.server.log.contains("DELETE channels/1/subscribe") && shown.size == 2 })
        assertEquals(listOf("Subscribe", "Subscribed"), shown)
        assertEquals("[1001,1002,1003]", subscribers("1"))
    }
}
