/*
 * Hosts ActorListFragment in a container with an up button that finishes the screen. The fragment
 * loads the chat settings and the actor list, lets the text field filter the adapter, and turns a
 * tapped row into a direct-chat request. On a positive channel id it opens ConversationActivity
 * and closes this screen; otherwise it shows an error toast.
 */
package com.prilavik.one.chat.view.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.chat.dataaccess.ChatRepository
import com.prilavik.one.chat.dataaccess.ChatSettings
import com.prilavik.one.chat.model.ChatActorItem
import com.prilavik.one.chat.models.CreateChatRequest
import com.prilavik.one.chat.view.adapters.ActorConversationAdapter
import com.prilavik.one.chat.view.adapters.ActorSelectedListener
import com.prilavik.one.common.ui.base.ActivityCallback
import com.prilavik.one.utils.ToastUtils
import com.prilavik.one.views.ScreenHeader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Starts a conversation: the user picks another user from the list, which can be filtered by
 * name, and lands in the direct conversation with them.
 */
class CreateConversationActivity : ActivityCallback() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_conversation)
        val toolbar = findViewById<ScreenHeader>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        toolbar.setHeaderTitle(getString(R.string.chat_new_conversation))
        // After recreation the fragment manager restores the list itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.create_conversation_container, ActorListFragment())
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /** The actors sorted by name and filtered by the text field; a tap starts the conversation. */
    class ActorListFragment : Fragment(), CoroutineScope {
        /**
         * The job is cancelled in onDestroy, not onDestroyView, so a request started from one view
         * can finish after that view is gone.
         */
        private val job = Job()

        override val coroutineContext: CoroutineContext
            get() = job + Dispatchers.Main

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_create_conversation, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Every tap on a selectable row calls createConversation with that row's item.
            val adapter = ActorConversationAdapter(this, ActorSelectedListener(::createConversation))
            view.findViewById<RecyclerView>(R.id.actor_list).adapter = adapter
            view.findViewById<EditText>(R.id.actor_filter).doAfterTextChanged {
                // A null editable filters with the empty string.
                adapter.filter.filter(it?.toString() ?: "")
            }
            ChatRepository.actors.observe(viewLifecycleOwner, Observer { adapter.updateActors(it) })
            // Whether rows are selectable depends on the setting, so they are rebound when it
            // changes.
            ChatSettings.chatEnabled.observe(viewLifecycleOwner, Observer { adapter.notifyDataSetChanged() })
            // Both loads run in sequence on the main thread: settings first, then actors.
            launch {
                ChatSettings.refresh()
                ChatRepository.refreshActors()
            }
        }

        private fun createConversation(actor: ChatActorItem) {
            launch {
                // Only the tapped user is sent, and as a direct request, so an existing direct
                // chat with them is reused.
                val channelId = ChatRepository.createChat(CreateChatRequest(userIds = listOf(actor.actor.id), isDirect = true))
                // The fragment may have been detached while the request ran; then the result is
                // dropped.
                val activity = activity ?: return@launch
                // Only a positive id counts as success; 0 or a negative value shows the error
                // toast.
                if (channelId > 0) {
                    startActivity(Intent(activity, ConversationActivity::class.java)
                        .putExtra(ConversationActivity.EXTRA_CHANNEL_ID, channelId))
                    // Finishing the picker means going back from the new conversation skips this
                    // screen.
                    activity.finish()
                } else {
                    ToastUtils.show(activity, R.string.chat_create_conversation_error)
                }
            }
        }

        override fun onDestroy() {
            job.cancel()
            super.onDestroy()
        }
    }
}
