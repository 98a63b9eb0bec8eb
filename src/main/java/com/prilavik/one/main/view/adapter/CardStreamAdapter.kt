/*
 * Adapts a card list to a RecyclerView whose rows are empty frames. Each card's SummaryCard is
 * built once, cached in summaries and moved into whichever frame is bound to its position.
 * Seen-marking runs when scrolling stops, when the lifecycle owner resumes and right after new
 * data is laid out. Each time, it collects the unseen cards attached on screen and passes them to
 * CardRepository in one call.
 */
package com.prilavik.one.main.view.adapter

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.model.Card

/**
 * Shows a card stream as a list of [SummaryCard]s. When [trackItemVisibility] is set, the cards
 * the user has seen on screen are marked seen (in a fragment, only while it is resumed).
 */
class CardStreamAdapter(
    private val activity: PrilavikActivity,
    private val recyclerView: RecyclerView,
    private val starter: SummaryCard.IntentStarter,
    private val trackItemVisibility: Boolean
) : RecyclerView.Adapter<CardStreamAdapter.CardHolder>() {

    /** Holds one card's summary. */
    class CardHolder(val container: FrameLayout) : RecyclerView.ViewHolder(container)

    private var cards: List<Card> = emptyList()

    /** Summaries are built once per card object; a reloaded card gets a new one. */
    private val summaries = HashMap<Card, SummaryCard>()

    init {
        if (trackItemVisibility) {
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        markVisibleCardsSeen()
                    }
                }
            })
            // A pager lays out its other pages too; only the current page's fragment is resumed.
            ViewTreeLifecycleOwner.get(recyclerView)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) markVisibleCardsSeen()
            })
        }
    }

    /**
     * Shows [cards] in their order.
     */
    fun setData(cards: List<Card>) {
        this.cards = cards.toList()
        // Summaries of cards that left the list are dropped. A card still present keeps its built
        // view.
        summaries.keys.retainAll(this.cards.toSet())
        notifyDataSetChanged()
        if (trackItemVisibility) {
            // Posted so it runs after the new rows are laid out. Run at once, it would see
            // children still holding the old data.
            recyclerView.post { markVisibleCardsSeen() }
        }
    }

    override fun getItemCount(): Int = cards.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder =
        CardHolder(FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        })

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        val card = cards[position]
        // getOrPut builds and prepares a summary only on a card's first bind. Later binds reuse
        // it.
        val summary = summaries.getOrPut(card) {
            SummaryCard(activity, starter, card, activity.layoutInflater).also {
                it.showSummary()
                it.ensureOverflowMenu(true)
            }
        }
        // A view can have only one parent, and after recycling the cached summary may still sit in
        // another holder's frame. It is detached there first, because addView would otherwise
        // throw.
        holder.container.removeAllViews()
        (summary.parent as? ViewGroup)?.removeView(summary)
        summary.refreshHeader()
        holder.container.addView(
            summary,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        )
    }

    private fun markVisibleCardsSeen() {
        val owner = ViewTreeLifecycleOwner.get(recyclerView)
        // With no lifecycle owner the check is skipped and cards are marked. With one, nothing is
        // marked unless it is resumed, so pager pages that are laid out but not current mark
        // nothing.
        if (owner != null && !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        // A child being removed or not yet bound has adapter position -1. getOrNull turns that
        // into null, which is dropped.
        val visible = (0 until recyclerView.childCount)
            .map { recyclerView.getChildAdapterPosition(recyclerView.getChildAt(it)) }
            .mapNotNull { cards.getOrNull(it) }
            .filter { !it.seen }
        if (visible.isNotEmpty()) {
            CardRepository.markCardsSeen(*visible.toTypedArray())
        }
    }
}
