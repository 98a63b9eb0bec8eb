/*
 * Shows one channel's messages and lets the user send text. It observes the repository's cached
 * conversation, refreshes it from the server, and falls back to a not-found toast when neither
 * yields anything. Each shown update reports the newest server message as read, but only once per
 * higher id. All coroutines run on the main thread in this activity's job, which onDestroy
 * cancels.
 */
package com.prilavik.one.chat.view.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.chat.dataaccess.ChatRepository
import com.prilavik.one.chat.model.ChatMessage
import com.prilavik.one.chat.view.adapters.ConversationAdapter
import com.prilavik.one.common.ui.base.ActivityCallback
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.utils.ToastUtils
import com.prilavik.one.views.ScreenHeader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Date
import kotlin.coroutines.CoroutineContext

/**
 * The messages of one channel, with a field to send one. The channel id comes in the Long extra
 * [EXTRA_CHANNEL_ID]. When opened with the chat-notification action as the only screen of its
 * task, going back leads to the main screen's chat tab instead of out of the app.
 */
class ConversationActivity : ActivityCallback(), CoroutineScope {

    companion object {
        /** Long extra: the id of the channel to show. */
        const val EXTRA_CHANNEL_ID = "com.prilavik.one.EXTRA_CHANNEL_ID"
    }

    /**
     * Parent of every coroutine launched here, so cancelling it in onDestroy stops pending sends
     * and read reports.
     */
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * -1 means no channel; any id of 0 or below makes onCreate finish before the lateinit views
     * are set.
     */
    private var channelId = -1L
    /**
     * The highest server id already reported read. Example: messages 5 and 8 plus a local message
     * with id -1 report 8. A later update whose newest id is still 8 reports nothing.
     */
    private var lastReadMessageId = 0L
    private lateinit var adapter: ConversationAdapter
    private lateinit var messageList: RecyclerView
    private lateinit var messageInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)
        setSupportActionBar(findViewById<ScreenHeader>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1L)
        if (channelId <= 0) {
            showNotFound()
            return
        }
        adapter = ConversationAdapter(this, channelId)
        messageList = findViewById(R.id.message_list)
        messageList.adapter = adapter
        messageInput = findViewById(R.id.message_input)
        findViewById<View>(R.id.send_button).setOnClickListener { send() }

        ChatRepository.start()
        // Any cached conversation is shown at once through the observer; the refresh below updates
        // it.
        val conversation = ChatRepository.getConversation(channelId)
        conversation.observe(this, Observer { it?.let(::show) })
        launch {
            // A failed refresh only ends the screen when nothing is cached, so a stale
            // conversation stays visible.
            if (ChatRepository.refreshConversation(channelId) == null && conversation.value == null) {
                showNotFound()
            }
        }
    }

    private fun show(conversation: ChatRepository.Conversation) {
        findViewById<ScreenHeader>(R.id.toolbar).setHeaderTitle(conversation.channel.name)
        val createdBy = conversation.channel.createdByName
        if (createdBy != null) {
            adapter.setCreatedBy(getString(R.string.chat_created_by, createdBy), conversation.channel.createdAt ?: Date())
        } else {
            adapter.removeCreatedBy()
        }
        // Rows are built as read or not from the consumed id, so it goes first.
        adapter.markConsumed(conversation.consumedMessageId)
        adapter.submitMessages(conversation.messages)
        // Guarded because an empty list would make the scroll target -1.
        if (adapter.itemCount > 0) {
            messageList.scrollToPosition(adapter.itemCount - 1)
        }
        markRead(conversation.messages)
    }

    /** Tells the server about each newer message seen. */
    private fun markRead(messages: List<ChatMessage>) {
        // Local messages are skipped because they carry negative ids the server does not know;
        // with no server message there is nothing to report.
        val newest = messages.filter { !it.isLocal }.maxOfOrNull { it.id } ?: return
        if (newest > lastReadMessageId) {
            lastReadMessageId = newest
            launch { ChatRepository.markRead(channelId, newest) }
        }
    }

    /** Sends the typed text; it comes back into the field when sending fails. */
    private fun send() {
        val text = messageInput.text.toString().trim()
        if (text.isEmpty()) {
            return
        }
        // The field is cleared before the request so the user can type on; a false result puts the
        // text back.
        messageInput.setText("")
        launch {
            if (!ChatRepository.send(channelId, text)) {
                messageInput.setText(text)
            }
        }
    }

    private fun showNotFound() {
        ToastUtils.show(this, R.string.chat_conversation_not_found)
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Finishing the only activity of the task would leave the app, so the main screen is
        // started first with the chat action.
        if (intent.action == MainActivity.ACTION_CHAT_NOTIFICATION && isTaskRoot) {
            startActivity(Intent(this, MainActivity::class.java).setAction(MainActivity.ACTION_CHAT_NOTIFICATION))
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // A send cancelled here never restores its text, as the activity is going away.
        job.cancel()
        super.onDestroy()
    }
}
