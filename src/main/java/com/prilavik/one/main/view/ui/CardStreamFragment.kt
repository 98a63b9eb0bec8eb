/*
 * Shows one card stream as a list of summary cards with pull-to-refresh. The stream kind and the
 * channel id are stored as arguments by newInstance and read once, on first use, through a lazy
 * property. The list and the empty-text view follow the stream's cards, and the refresh spinner
 * follows the stream's load state. Refreshes run on a main-thread scope that lasts until the
 * fragment is destroyed. They are started by a pull or by the return from a card's detail screen.
 * setActive may be called before or after the view exists, so its value is kept in a field and
 * applied whenever the view is built.
 */
package com.prilavik.one.main.view.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prilavik.one.R
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.main.dataaccess.CardRepository.StreamType
import com.prilavik.one.main.view.adapter.CardStreamAdapter
import com.prilavik.one.profile.model.ProfileType
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One page of the main screen: a card stream (the hub, the tasks, the bookmarks or an account's
 * channel) as a list of summary cards, pulled down to refresh.
 */
class CardStreamFragment : Fragment() {

    /**
     * This scope outlives each view and is cancelled only in onDestroy, so a refresh started just
     * before a view rebuild keeps running.
     */
    private val scope = MainScope()

    /**
     * The stream is resolved on first access, so the arguments must already be set, as newInstance
     * does; requireArguments throws otherwise. A missing or unknown kind falls through to the hub.
     */
    private val stream: CardRepository.CardStream by lazy {
        val args = requireArguments()
        CardRepository.getStream(
            when (args.getString(ARG_STREAM)) {
                STREAM_TASKS -> StreamType.TasksType
                STREAM_BOOKMARKS -> StreamType.BookmarksType
                // newInstance always stores a channel id, which is 0 when the caller gave none.
                STREAM_CHANNEL -> StreamType.ProfileStream(ProfileType.CHANNEL, args.getLong(ARG_CHANNEL_ID))
                else -> StreamType.HubType
            }
        )
    }

    /**
     * This field remembers the last setActive value, so a view created later starts with the right
     * enabled state, as applied at the end of onViewCreated.
     */
    private var active = true

    /**
     * This field holds the refresh layout only between onViewCreated and onDestroyView, so
     * setActive can reach a live view without holding a destroyed one.
     */
    private var refreshLayout: SwipeRefreshLayout? = null

    /** Cards open their detail screen from this fragment; the stream reloads when it closes. */
    private val starter = object : SummaryCard.IntentStarter() {
        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            this@CardStreamFragment.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_card_stream, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<RecyclerView>(R.id.card_stream)
        val empty = view.findViewById<TextView>(R.id.no_items_view)
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.refresh)
        refreshLayout = refresh

        val adapter = CardStreamAdapter(requireActivity() as PrilavikActivity, list, starter, trackItemVisibility = true)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter

        // The observers are bound to viewLifecycleOwner, so they are dropped with the view. A null
        // card list is shown as empty, which also reveals the empty-text view.
        stream.getCards().observe(viewLifecycleOwner, Observer { cards ->
            val shown = cards.orEmpty()
            adapter.setData(shown)
            empty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        })
        stream.getStateLiveData().observe(viewLifecycleOwner, Observer { state ->
            refresh.isRefreshing = state == CardRepository.LoadState.LOADING
        })
        refresh.setOnRefreshListener {
            // The spinner is cleared once refresh returns, whatever state the load-state observer
            // last set.
            scope.launch {
                stream.refresh()
                refresh.isRefreshing = false
            }
        }
        refresh.isEnabled = active
    }

    override fun onDestroyView() {
        refreshLayout = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Only the request code is checked, so the stream reloads however the detail screen closed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CARD_DETAIL_REQUEST) {
            scope.launch { stream.refresh() }
        }
    }

    /**
     * While inactive (offline) the stream cannot be pulled to refresh.
     */
    fun setActive(active: Boolean) {
        this.active = active
        // Before the view exists or after it is destroyed, only the field is updated, and the view
        // picks it up in onViewCreated.
        refreshLayout?.isEnabled = active
    }

    companion object {
        const val STREAM_HUB = "hub"
        const val STREAM_TASKS = "tasks"
        const val STREAM_BOOKMARKS = "bookmarks"
        const val STREAM_CHANNEL = "channel"

        private const val ARG_STREAM = "com.prilavik.one.CardStreamFragment.ARG_STREAM"
        private const val ARG_CHANNEL_ID = "com.prilavik.one.CardStreamFragment.ARG_CHANNEL_ID"

        /** The request code of SummaryCard.IntentStarter. */
        private const val CARD_DETAIL_REQUEST = 5555

        /**
         * A page for the [stream] kind; [channelId] names the channel of a [STREAM_CHANNEL] page.
         */
        fun newInstance(stream: String, channelId: Long = 0): CardStreamFragment =
            CardStreamFragment().apply {
                // Both keys are always written, so getLong returns 0 for streams that are not
                // channel streams.
                arguments = Bundle().apply {
                    putString(ARG_STREAM, stream)
                    putLong(ARG_CHANNEL_ID, channelId)
                }
            }
    }
}
