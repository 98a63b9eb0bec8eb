/*
 * Tests the conversation screen: the message list's row kinds and texts, link and image handling,
 * delivery indicators, and sending a message that is first shown locally and then marked as sent.
 * open goes through the chat tab, clicks a channel row, builds ConversationActivity from the
 * started Intent and waits for messages. types and indicator turn the laid-out rows into values
 * that can be compared as lists.
 */
package com.prilavik.one.chat

import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.chat.view.ui.ConversationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tall screen qualifier matters because rows sees only attached children; at a normal height,
 * indexes such as rows[7] would point past the laid-out messages.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class ConversationTest {

    /** Opens the channel at [row] of the chat tab; returns the screen and its message list. */
    private fun open(row: Int): Pair<ConversationActivity, RecyclerView> {
        val main = openChatTab()
        main.findViewById<RecyclerView>(R.id.channel_list).rows()[row].performClick()
        val screen = Robolectric.buildActivity(ConversationActivity::class.java, TestBackend.nextStarted(main)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.message_list)
        // Messages arrive after setup, so the test waits for the first laid-out row.
        assertTrue(TestBackend.await { list.rows().isNotEmpty() })
        return screen to list
    }

    /**
     * Maps each laid-out row to its adapter view type, so the order of row kinds can be checked as
     * one list.
     */
    private fun RecyclerView.types() = rows().map { getChildViewHolder(it).itemViewType }
    /**
     * Gives the resource id the visible indicator drawable was created from, or null when the
     * indicator is not VISIBLE.
     */
    private fun View.indicator() = findViewById<ImageView>(R.id.message_indicator).takeIf { it.visibility == View.VISIBLE }
        ?.let { shadowOf(it.drawable).createdFromResId }

    @Test
    fun openChannelShowsItsMessages() {
        val (screen, list) = open(0)
        // created-by, timestamp, info, Ben, own, timestamp (30 min later), Clara's image, Clara's link (a follow-up)
        assertEquals(listOf(0, 1, 4, 3, 2, 1, 3, 3), list.types().take(8))
        val rows = list.rows()
        assertEquals("Ben Carter started this conversation", rows[0].text(R.id.created_by_title_text))
        assertEquals("Ben Carter added Anna Berg and Clara Dahl", rows[2].text(R.id.info_text))
        assertEquals("Kick-off is Monday 9:00.", rows[3].text(R.id.message_text))
        assertEquals("Great, see you there", rows[4].text(R.id.message_text))
        // The user's own message in this group channel shows no delivery indicator.
        assertEquals(null, rows[4].indicator())
        // A follow-up from the same sender hides the sender name.
        assertEquals(View.GONE, rows[7].findViewById<View>(R.id.sender_name_text).visibility)

        val link = rows[7].findViewById<TextView>(R.id.message_text)
        // The plain-text URL must turn into exactly one URLSpan with that address.
        assertEquals("https://example.com/falcon/notes", (link.text as Spanned).getSpans(0, link.length(), URLSpan::class.java).single().url)
        // Without LinkMovementMethod the span would not react to taps.
        assertTrue(link.movementMethod is LinkMovementMethod)

        // Tapping the image starts the zoom screen, which is checked by class name and by the
        // full-size image URL in its extra.
        rows[6].findViewById<View>(R.id.chat_image).performClick()
        val zoom = TestBackend.nextStarted(screen)!!
        assertEquals("com.prilavik.one.activities.ImageZoomActivity", zoom.component!!.className)
        assertTrue(zoom.getStringExtra("com.prilavik.one.EXTRA_IMAGE_URL")!!.endsWith("api/v2/chat/image/1/f-101/Original/whiteboard.png"))

        // The direct chat with Ben: the newest message is anna's, and Ben has read it.
        val (_, direct) = open(1)
        // The last row of the direct chat shows the read indicator.
        assertEquals(R.drawable.ic_prilavik_chat_message_read, direct.rows().last().indicator())
    }

    @Test
    fun sendShowsLocalThenSent() {
        val (screen, list) = open(0)
        screen.findViewById<EditText>(R.id.message_input).setText("On my way")
        // The stand-in answers only once released, so the local message can be seen.
        synchronized(TestBackend.server.state) {
            // While the lock is held the server cannot answer, so the message is first seen in its
            // local state with no indicator.
            screen.findViewById<View>(R.id.send_button).performClick()
            assertTrue(TestBackend.await { list.rows().last().text(R.id.message_text) == "On my way" })
            assertEquals(null, list.rows().last().indicator())
        }
        // Once the lock is released the server's answer arrives and the indicator turns into the
        // sent drawable.
        assertTrue(TestBackend.await { list.rows().last().indicator() == R.drawable.ic_prilavik_chat_message_sent })
        // The sent message ends up in view type 2, the same as the user's own message in the
        // channel history.
        assertEquals(2, list.getChildViewHolder(list.rows().last()).itemViewType)
        // The newest stored message on the server must carry channel 1, sender 1001 and the typed
        // text.
        val stored = TestBackend.server.state.getJSONObject("chat").getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }
        assertEquals(listOf(1L, 1001L, "On my way"), listOf(stored.getLong("ChannelId"), stored.getLong("SenderId"), stored.getString("Text")))
        // The input field is emptied after sending.
        assertEquals("", screen.findViewById<EditText>(R.id.message_input).text.toString())
    }
}
