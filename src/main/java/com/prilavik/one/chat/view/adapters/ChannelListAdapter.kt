/*
 * Binds chat channels to list rows showing title, last message text, unread state and a picture or
 * fallback icon. updateChannels inserts the first list as a range and diffs later lists.
 * setHighlightColor stores a color and asks every row to rebind so onBindViewHolder applies it.
 * Each bind picks label color, title weight and fallback image from the channel's fields, then
 * passes a non-blank image URL to ImageLoader.
 */
package com.prilavik.one.chat.view.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.chat.model.ChatChannel
import com.prilavik.one.databinding.ChatChannelListItemBinding
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.utils.DateFormats
import com.prilavik.one.utils.Logger

/**
 * Adapter for the chat channel list. Rows are diffed by channel id, and only highlighted rows use
 * the color set by setHighlightColor for their label.
 */
class ChannelListAdapter(
    private val activity: Activity,
    private val clickListener: ChannelClickListener
) : RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder>() {
    /**
     * Resolved once from the application instance and used for every label that is not both
     * highlighted and given a highlight color.
     */
    private val fadedTextColor = ContextCompat.getColor(
        PrilavikOne.instance,
        R.color.prilavik_faded_text_color
    )
    private var channels: MutableList<ChatChannel> = mutableListOf()
    /**
     * Null until setHighlightColor is called with a color; while it is null, status icons have
     * their color filter cleared.
     */
    private var highlightColor: Int? = null

    /**
     * Uses the same scheme as the actor list: null clears, an empty adapter gets a range insert,
     * and otherwise DiffUtil compares by channel id, with ChatChannel equality deciding whether a
     * row is rebound. The log line records the incoming size and the size held before this update.
     */
    fun updateChannels(newChannels: List<ChatChannel>?) {
        Logger.log("newChannels: ${newChannels?.size} channelList: ${channels.size}", tag = "ChannelListAdapter")
        newChannels?.let {
            if (channels.isEmpty()) {
                channels.addAll(it)
                notifyItemRangeInserted(0, it.size)
            } else {
                val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                    override fun getOldListSize() = channels.size

                    override fun getNewListSize() = it.size

                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                            channels[oldItemPosition].id == it[newItemPosition].id

                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                        it[newItemPosition] == channels[oldItemPosition]
                })
                // Swapped before dispatch so that rebound rows read the new channels.
                channels = ArrayList(it)
                diffResult.dispatchUpdatesTo(this)
            }
        } ?: run {
            channels.clear()
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val binding: ChatChannelListItemBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.chat_channel_list_item, parent, false
        )
        // Set once per holder at creation because it is the same for every row.
        binding.clickListener = clickListener
        return ChannelViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val binding: ChatChannelListItemBinding = holder.binding
        val channel = channels[position]
        binding.channel = channel
        binding.isUnread = !channel.isRead
        // A channel counts as having a last message only when that message has an id.
        binding.hasLastMessage = channel.lastMessage?.id != null

        val selected = channel.isHighlighted
        val color = highlightColor
        // A highlighted row takes the highlight color only when one is set; an unhighlighted row,
        // or a highlighted row with no color, uses the faded color.
        binding.channelLabel.setTextColor(if (selected && color != null) {
            color
        } else {
            fadedTextColor
        })
        // Unlike the label, the status icon is tinted on every row whenever a color exists. It is
        // cleared otherwise, so a recycled view does not keep an earlier tint.
        color?.let {
            binding.statusIcon.setColorFilter(it)
        } ?: binding.statusIcon.clearColorFilter()
        binding.channelTitle.typeface =
            if (selected) DateFormats.boldTypeface else DateFormats.regularTypeface
        // Managed and group channels get an icon, direct chats get the partner's initials
        val fallbackBitmap = when {
            // Type 2 is tested first, so such a channel gets the managed icon whatever its member
            // count. A channel with 3 or more members gets the group icon, and the rest get
            // initials from the first two words of the name.
            channel.type == 2 -> VectorDrawableCompat.create(
                activity.resources,
                R.drawable.ic_chat_managed,
                activity.theme
            )
            channel.memberCount > 2 -> VectorDrawableCompat.create(
                activity.resources,
                R.drawable.ic_chat_group,
                activity.theme
            )
            else -> ImageUtils.createTextBitmap(
                channel.name?.split("\\s+".toRegex())
                    ?.filterIndexed { i, _ -> i < 2 }
                    ?.fold("") { initials, part ->
                        if (DateFormats.hasText(part)) initials + String.format("%c", part[0]) else initials
                    } ?: ""
            ).toDrawable(activity.resources)
        }
        // A blank URL is treated like null, so "  " also falls back to the local image.
        channel.imageUrl?.takeIf { it.isNotBlank() }?.also {
            ImageLoader.loadImage(
                activity = activity,
                target = binding.chatIcon,
                url = it,
                placeholderDrawable = fallbackBitmap,
                circleCrop = true
            )
        } ?: run {
            binding.chatIcon.setImageDrawable(fallbackBitmap)
        }

        // The regex removes each run from "<" to the next ">" that contains no angle bracket, so
        // "<b>Hi</b> there" becomes "Hi there". Entities are left as they are.
        holder.binding.lastMessage.text = channel.lastMessage?.content?.stripHtml() ?: ""
        binding.executePendingBindings()
    }

    /**
     * Rebinds every row: highlighted rows take this value for their label color, and every row
     * for its status icon.
     */
    fun setHighlightColor(color: Int?) {
        highlightColor = color
        // Sends one change notification per position, so every bound row runs onBindViewHolder
        // again with the new color.
        channels.forEachIndexed { index, _ ->
            notifyItemChanged(index)
        }
    }

    private fun String?.stripHtml() = this?.replace("<[^><]*>".toRegex(), "")

    override fun getItemCount() = channels.size

    class ChannelViewHolder(val binding: ChatChannelListItemBinding) :
        RecyclerView.ViewHolder(binding.root)
}
