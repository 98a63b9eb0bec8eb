/*
 * Shows chat actors in a RecyclerView, one row per ChatActorItem, with a round picture or an
 * initials image and one shared click listener. Callers push whole lists into updateActors: the
 * first list is inserted as a range, and later lists are diffed against the held list so only
 * changed rows are notified. onBindViewHolder reads the held list by position and puts the actor
 * id in the row view's tag, which is how a click on that view is tied to an actor.
 */
package com.prilavik.one.chat.view.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.drawable.toDrawable
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.chat.model.ChatActorItem
import com.prilavik.one.databinding.ChatActorWithNameBinding
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.utils.DateFormats

class ActorAdapter(
        private val fragment: Fragment,
        private val actorClickListener: View.OnClickListener) : RecyclerView.Adapter<ActorAdapter.ActorViewHolder>() {
    /**
     * Holds its own copy of the items, since both update paths copy the caller's list instead of
     * keeping it.
     */
    private var actors: MutableList<ChatActorItem> = mutableListOf()

    /**
     * A null list empties the adapter. An empty adapter takes the new list as one range insert;
     * for example, 0 to 3 items notifies an insertion at 0 with count 3. Otherwise the diff is
     * computed while the old list is still in place, because the callback reads both lists by
     * index.
     */
    fun updateActors(newActors: List<ChatActorItem>?) {
        newActors?.let {
            if (actors.isEmpty()) {
                actors.addAll(it)
                notifyItemRangeInserted(0, it.size)
            } else {
                val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                    override fun getOldListSize() = actors.size

                    override fun getNewListSize() = it.size

                    // Matching actor ids mark the same row, so DiffUtil can report moves and
                    // changes instead of a removal plus an insertion; equals on the item decides
                    // whether the row must be rebound.
                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = actors[oldItemPosition].actor.id == it[newItemPosition].actor.id

                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = it[newItemPosition] == actors[oldItemPosition]
                })
                // The list is swapped before dispatching so that rows rebound by the dispatched
                // notifications read the new items.
                actors = ArrayList(it)
                diffResult.dispatchUpdatesTo(this)
            }
        } ?: run {
            actors.clear()
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActorViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val binding: ChatActorWithNameBinding = ChatActorWithNameBinding.inflate(inflater, parent, false)
        return ActorViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ActorViewHolder, position: Int) {
        val actor = actors[position]
        holder.binding.actor = actor
        // Initials of the first two name parts, shown when there is no picture
        val fallbackBitmap: Drawable = ImageUtils.createTextBitmap(actor.actor.name?.split("\\s+".toRegex())
        ?.filterIndexed { i, _ -> i < 2 }
        ?.fold("") { initials, part ->
            if (DateFormats.hasText(part)) initials + String.format("%c", part[0]) else initials
        } ?: "").toDrawable(PrilavikOne.instance.resources)
        // Without a URL the initials image is set directly; otherwise it is the placeholder while
        // the loader fetches the circle-cropped picture. For example, "Anna Maria Berg" keeps only
        // two parts and gives "AM" when both parts pass hasText.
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
        // Every row shares the same listener object, so this tag is what links a click to an actor
        // id.
        holder.binding.root.tag = holder.binding.actor?.actor?.id
        holder.binding.root.setOnClickListener(actorClickListener)
        holder.binding.executePendingBindings()
    }

    override fun getItemCount() = actors.size

    class ActorViewHolder(val binding: ChatActorWithNameBinding) : RecyclerView.ViewHolder(binding.root)
}
