/*
 * Tests the chat tab: what the channel list shows, the unread badge, creating a conversation from
 * a filtered actor list, and starting a direct chat from a profile. Each test starts from
 * openChatTab and reads the Intent a click started with TestBackend.nextStarted. Robolectric does
 * not launch that activity itself, so the test builds the next screen from the Intent by hand.
 * Server-side effects are checked by reading the JSON in TestBackend.server.state.
 */
package com.prilavik.one.chat

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.chat.view.ui.CreateConversationActivity
import com.prilavik.one.profile.view.ui.ProfileActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTabTest {

    /**
     * The badge is any TextView child of the chat navigation item, so with no such child it counts
     * as hidden.
     */
    private fun badgeShown(main: android.app.Activity) = main.findViewById<ViewGroup>(R.id.chat).children.any { it is TextView }

    /** Server channels anna and [other] are the only members of. */
    private fun directWith(other: Long) = TestBackend.server.state.getJSONObject("chat").getJSONArray("channels").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getJSONArray("MemberIds").toString() == "[1001,$other]" && it.getInt("Type") == 0 }
    }

    @Test
    fun chatTabListsChannelsAndBadgeFollowsUnreadCount() {
        val main = openChatTab()
        assertTrue(badgeShown(main))
        // The seeded channels, after any a test here created (those have no message yet).
        val rows = main.findViewById<RecyclerView>(R.id.channel_list).rows().takeLast(3)
        assertEquals(listOf("Project Falcon", "Ben Carter", "Company news"), rows.map { it.text(R.id.channel_title) })
        assertEquals(listOf("Notes are at https://example.com/falcon/notes", "Sure, this afternoon.", "Welcome to the new chat!"),
            rows.map { it.text(R.id.last_message) })
        // Only the first row, the unread channel, shows its status icon.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), rows.map { it.findViewById<View>(R.id.status_icon).visibility })
        val icons = rows.map { it.findViewById<ImageView>(R.id.chat_icon).drawable }
        // The middle row, titled with a person's name, loads a bitmap, while the two group rows
        // use vector icons.
        assertTrue(icons[0] is VectorDrawableCompat && icons[1] is BitmapDrawable && icons[2] is VectorDrawableCompat)

        // Reading the unread channel clears the badge.
        rows[0].performClick()
        // The non-null assertion fails the test at once if the click started nothing.
        val open = TestBackend.nextStarted(main)!!
        assertEquals(1L, open.getLongExtra(ConversationActivity.EXTRA_CHANNEL_ID, 0))
        // Building the conversation from this Intent is what marks the channel read; the badge
        // then goes away asynchronously, hence the await.
        Robolectric.buildActivity(ConversationActivity::class.java, open).setup()
        assertTrue(TestBackend.await { !badgeShown(main) })
        // The server's ReadUpTo entry for member 1001 on the first stored channel must now be 5.
        assertEquals(5, TestBackend.server.state.getJSONObject("chat").getJSONArray("channels").getJSONObject(0).getJSONObject("ReadUpTo").getInt("1001"))
    }

    @Test
    fun newConversationFilteredByNameLandsInIt() {
        val main = openChatTab()
        // The toolbar's add-chat item starts CreateConversationActivity.
        shadowOf(main).clickMenuItem(R.id.action_add_chat)
        val create = Robolectric.buildActivity(CreateConversationActivity::class.java, TestBackend.nextStarted(main)).setup().get()
        val list = create.findViewById<RecyclerView>(R.id.actor_list)
        // All four actors are listed before a filter is applied.
        assertTrue(TestBackend.await { list.rows().size == 4 })
        // The upper-case filter still leaves one matching name, so matching ignores case.
        create.findViewById<EditText>(R.id.actor_filter).setText("CLA")
        assertTrue(TestBackend.await { list.rows().map { it.text(R.id.actor_name) } == listOf("Clara Dahl") })
        list.rows()[0].performClick()
        var next: Intent? = null
        // The lambda keeps the first Intent it finds, so the test still holds it once the await
        // ends.
        assertTrue(TestBackend.await { TestBackend.nextStarted(create)?.also { next = it } != null })
        // single fails if the click created no direct channel with 1003, or more than one.
        val channel = directWith(1003).single()
        assertEquals(channel.getLong("Id"), next!!.getLongExtra(ConversationActivity.EXTRA_CHANNEL_ID, 0))
        // The create screen finishes itself after starting the conversation.
        assertTrue(create.isFinishing)
    }

    @Test
    fun directChatFromProfile() {
        val main = openChatTab()
        val actors = main.findViewById<RecyclerView>(R.id.chat_actors)
        // The chat tab's actor strip lays out three actors; each row is tagged with the actor's id
        // as a Long.
        assertTrue(TestBackend.await { actors.rows().size == 3 })
        // first throws if no row carries the tag 1004L, because an Int tag would not be equal to
        // it.
        actors.rows().first { it.tag == 1004L }.performClick()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, TestBackend.nextStarted(main)).setup().get()
        val newChat = profile.findViewById<View>(R.id.new_chat)
        // The new-chat button is only shown once the profile has loaded, so the test waits for
        // isShown.
        assertTrue(TestBackend.await { newChat.isShown })
        newChat.performClick()
        var next: Intent? = null
        assertTrue(TestBackend.await { TestBackend.nextStarted(profile)?.also { next = it } != null })
        // Exactly one direct channel with 1004 must exist, and the conversation that was started
        // must be that channel.
        assertEquals(directWith(1004).single().getLong("Id"), next!!.getLongExtra(ConversationActivity.EXTRA_CHANNEL_ID, 0))
    }
}
