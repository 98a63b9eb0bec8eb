/*
 * Starts chat when the tab is created and wires two RecyclerViews to the repository's LiveData:
 * conversations below, other users in a row above. Taps start ConversationActivity or
 * ProfileActivity with the needed extras. Each time the tab starts, both lists are reloaded one
 * after the other. The LiveData observers then push the new data into the adapters.
 */
package com.prilavik.one.chat.view.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.appusage.UserData
import com.prilavik.one.chat.dataaccess.ChatRepository
import com.prilavik.one.chat.view.adapters.ActorAdapter
import com.prilavik.one.chat.view.adapters.ChannelClickListener
import com.prilavik.one.chat.view.adapters.ChannelListAdapter
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.view.ui.ProfileActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The chat tab of the main screen: the people to chat with in a row on top (a tap opens their
 * profile) and the user's conversations below (a tap opens the conversation). Creating the tab
 * starts chat.
 */
class ChannelListFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs once per fragment instance, not each time the view is rebuilt, so it comes
        // before any observer is registered in onViewCreated.
        ChatRepository.start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_chat_channels, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The channel id goes in the Long extra that ConversationActivity reads; without it, that
        // screen finishes as not found.
        val channelAdapter = ChannelListAdapter(requireActivity(), ChannelClickListener { channel ->
            startActivity(Intent(requireContext(), ConversationActivity::class.java)
                .putExtra(ConversationActivity.EXTRA_CHANNEL_ID, channel.id))
        })
        view.findViewById<RecyclerView>(R.id.channel_list).adapter = channelAdapter
        // Observing with viewLifecycleOwner stops updates when the view is destroyed, and a
        // rebuilt view registers a fresh observer.
        ChatRepository.channels.observe(viewLifecycleOwner, Observer { channelAdapter.updateChannels(it) })

        // The row tag holds the actor id.
        val actorAdapter = ActorAdapter(this, View.OnClickListener { row ->
            (row.tag as? Long)?.let { actorId ->
                startActivity(Intent(requireContext(), ProfileActivity::class.java)
                    .putExtra("com.prilavik.one.EXTRA_PROFILE_ID", actorId)
                    .putExtra("com.prilavik.one.EXTRA_PROFILE_TYPE", ProfileType.USER))
            }
        })
        view.findViewById<RecyclerView>(R.id.chat_actors).adapter = actorAdapter
        // The signed-in user is dropped so that only other people appear; a null list passes
        // through as null.
        ChatRepository.actors.observe(viewLifecycleOwner, Observer { actors ->
            actorAdapter.updateActors(actors?.filter { it.actor.id != UserData.oneUserId })
        })
    }

    /** Reloads the lists whenever the tab comes back, e.g. after reading a conversation. */
    override fun onStart() {
        super.onStart()
        // GlobalScope is not cancelled when the tab stops, so both refreshes run to the end.
        // Actors load only after the channel refresh returns.
        GlobalScope.launch(Dispatchers.Main) {
            ChatRepository.refreshChannels()
            ChatRepository.refreshActors()
        }
    }
}
