/*
 * Lists chat actors sorted by name, with a name filter and a control that says whether each row
 * may be selected. Two collections are kept: actors holds everything passed to updateActors, while
 * sortedList holds the rows on screen and drives the RecyclerView through its
 * SortedListAdapterCallback. updateActors merges new items into both. The filter rebuilds
 * sortedList from actors, so actors hidden by one constraint come back under another. Rows bind
 * from sortedList and take selectability from the own user id and the chat setting.
 */
package com.prilavik.one.chat.view.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.core.graphics.drawable.toDrawable
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.prilavik.one.PrilavikOne
import com.prilavik.one.chat.dataaccess.ChatSettings
import com.prilavik.one.chat.model.ChatActorItem
import com.prilavik.one.appusage.UserData
import com.prilavik.one.databinding.ChatActorWithConversationBinding
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.utils.DateFormats

class ActorConversationAdapter(private val fragment: Fragment, private val actorSelectedListener: ActorSelectedListener) : RecyclerView.Adapter<ActorConversationAdapter.ActorConversationViewHolder>(), Filterable {
    /**
     * Source list for filtering; items are only appended or have their flags changed here, never
     * removed, so an actor missing from a later update stays known.
     */
    private var actors: MutableList<ChatActorItem> = mutableListOf()

    @Suppress("SpellCheckingInspection")
    private val sortedList = SortedList(ChatActorItem::class.java, object : SortedListAdapterCallback<ChatActorItem>(this) {
        override fun compare(item1: ChatActorItem, item2: ChatActorItem) = item1.actor.name.compareTo(item2.actor.name)
        override fun areContentsTheSame(oldItem: ChatActorItem, newItem: ChatActorItem) = oldItem.actor.name == newItem.actor.name && oldItem.isSelected == newItem.isSelected && oldItem.hasConversation == newItem.hasConversation
        override fun areItemsTheSame(item1: ChatActorItem, item2: ChatActorItem) = item1 == item2
        override fun onChanged(position: Int, count: Int) = notifyItemRangeChanged(position, count)
        override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)
        override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position, count)
        override fun onMoved(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition, toPosition)
    })

    fun updateActors(newActors: List<ChatActorItem>?) {
        if (newActors == null) {
            return
        }
        // Batching groups the adds made in the loop into notifications sent at endBatchedUpdates.
        sortedList.beginBatchedUpdates()
        newActors.forEach { newActor ->
            // Known actors only get their flags updated, new ones are added
            val actor = actors.firstOrNull { existing ->
                newActor.actor.id == existing.actor.id
            }?.also {
                it.isSelected = newActor.isSelected
                it.hasConversation = newActor.hasConversation
            }
            // A new actor goes straight into the shown list, whatever constraint the filter last
            // applied.
            if (actor == null) {
                actors.add(newActor)
                sortedList.add(newActor)
            }
        }
        sortedList.endBatchedUpdates()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActorConversationViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val binding: ChatActorWithConversationBinding = ChatActorWithConversationBinding.inflate(inflater, parent, false)
        return ActorConversationViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ActorConversationViewHolder, position: Int) {
        val actor = sortedList[position]
        holder.binding.actor = actor
        holder.binding.actorSelectedListener = actorSelectedListener
        val fallbackBitmap: Drawable = ImageUtils.createTextBitmap(actor.actor.name?.split("\\s+".toRegex())
                ?.filterIndexed { i, _ -> i < 2 }
                ?.fold("") { initials, part ->
                    if (DateFormats.hasText(part)) initials + String.format("%c", part[0]) else initials
                } ?: "").toDrawable(PrilavikOne.instance.resources)
        if (actor.actor.imageUrl == null) {
            holder.binding.actorIcon.setImageDrawable(fallbackBitmap)
        } else {
            ImageLoader.loadImage(
                fragment = fragment,
                target = holder.binding.actorIcon,
                url = actor.actor.imageUrl,
                placeholderDrawable = fallbackBitmap,
                circleCrop = true)
        }
        // The own user and every actor while the setting is off cannot be selected
        val ownId = UserData.oneUserId
        // With no own user id known, no row counts as the own user.
        val isOwn: Boolean = ownId != null && actor.actor.id == ownId
        // A null chatEnabled value is treated like false, so every row is then unselectable.
        holder.binding.selectable = !(isOwn || ChatSettings.chatEnabled.value != true)
        holder.binding.executePendingBindings()
    }

    override fun getItemCount() = sortedList.size()

    class ActorConversationViewHolder(val binding: ChatActorWithConversationBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Filtering reads actors, not sortedList, so an empty constraint brings back every known
     * actor.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Android runs this on the main thread after performFiltering has run on a worker
             * thread. The shown list is emptied and refilled with the matches, which SortedList
             * puts in name order, and every row is then redrawn.
             */
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                sortedList.clear()
                (results.values as List<ChatActorItem>?)?.let {
                    sortedList.addAll(it)
                }
                notifyDataSetChanged()
            }
            /**
             * Matching is a case-insensitive substring test on the name: "an" keeps both "Anna"
             * and "Johan". An empty constraint keeps every actor.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val list = ArrayList<ChatActorItem>()
                if (constraint.isEmpty()){
                    list.addAll(actors)
                } else {
                    val actorList = ArrayList<ChatActorItem>()
                    actors.forEach {
                        if (it.actor.name.contains(constraint, true)) {
                            actorList.add(it)
                        }
                    }
                    list.addAll(actorList)
                }
                val results = FilterResults()
                results.values = list
                return results
            }
        }
    }

}
