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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtherProfileTest {

    private fun open(id: Long, type: ProfileType): ProfileActivity {
        TestBackend.signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java)
            .putExtra("com.prilavik.one.EXTRA_PROFILE_ID", id)
            .putExtra("com.prilavik.one.EXTRA_PROFILE_TYPE", type)
        return Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
    }

    private fun handled(intent: Intent) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .addResolveInfoForIntent(intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other"; name = "Other" } })

    @Test
    fun userProfileOffersCallMailAndNewChat() {
        val call = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+46 8 555 0102")).also { handled(it) }
        val mail = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:ben@prilavik.example")).also { handled(it) }
        val ben = open(1002, ProfileType.USER)
        assertTrue(TestBackend.await { ben.text(R.id.name) == "Ben Carter" })
        assertEquals(View.GONE, ben.findViewById<View>(R.id.edit_button).visibility)
        assertEquals(View.GONE, ben.findViewById<View>(R.id.subscribe_button).visibility)

        ben.findViewById<View>(R.id.call_phone).performClick()
        assertTrue(TestBackend.nextStarted(ben)!!.filterEquals(call))
        ben.findViewById<View>(R.id.send_mail).performClick()
        assertTrue(TestBackend.nextStarted(ben)!!.filterEquals(mail))

        ben.findViewById<View>(R.id.new_chat).performClick()
        var chat: Intent? = null
        assertTrue(TestBackend.await { TestBackend.nextStarted(ben)?.also { chat = it } != null })
        assertEquals(ConversationActivity::class.java.name, chat!!.component!!.className)
        val channelId = chat!!.getLongExtra(ConversationActivity.EXTRA_CHANNEL_ID, -1)
        val channels = TestBackend.server.state.getJSONObject("chat").getJSONArray("channels")
        val created = (0 until channels.length()).map { channels.getJSONObject(it) }.single { it.getLong("Id") == channelId }
        assertEquals("[1001,1002]", created.getJSONArray("MemberIds").toString())
    }

    @Test
    fun channelSubscribesUnsubscribesAndRollsBackWhenRefused() {
        val channels = TestBackend.server.state.getJSONObject("profile").getJSONObject("channels")
        fun subscribers(id: String) = channels.getJSONObject(id).getJSONArray("Subscribers").toString()
        val lunch = open(502, ProfileType.CHANNEL)
        val button = lunch.findViewById<Button>(R.id.subscribe_button)
        assertTrue(TestBackend.await { lunch.text(R.id.name) == "Lunch club" && button.visibility == View.VISIBLE })
        assertEquals("Subscribe", button.text.toString())
        button.performClick()
        assertTrue(TestBackend.await { subscribers("502") == "[1002,1001]" && button.text.toString() == "Subscribed" && button.isEnabled })
        button.performClick()
        assertTrue(TestBackend.await { subscribers("502") == "[1002]" && button.text.toString() == "Subscribe" && button.isEnabled })

        // The channel became mandatory after it was shown: the stand-in refuses, the button rolls back.
        val falcon = open(1, ProfileType.CHANNEL)
        val falconButton = falcon.findViewById<Button>(R.id.subscribe_button)
        assertTrue(TestBackend.await { falconButton.visibility == View.VISIBLE && falconButton.text.toString() == "Subscribed" })
        channels.getJSONObject("1").put("Mandatory", true)
        val shown = mutableListOf<String>()
        falconButton.doAfterTextChanged { t -> if (shown.lastOrNull() != t.toString()) shown += t.toString() }
        falconButton.performClick()
        assertTrue(TestBackend.await { TestBackend.server.log.contains("DELETE channels/1/subscribe") && shown.size == 2 })
        assertEquals(listOf("Subscribe", "Subscribed"), shown)
        assertEquals("[1001,1002,1003]", subscribers("1"))
    }
}
