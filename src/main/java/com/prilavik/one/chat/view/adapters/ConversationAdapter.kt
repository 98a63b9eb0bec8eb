/*
 * Shows a chat conversation in a RecyclerView by turning a list of ChatMessage objects into a flat
 * list of display rows: an optional creator banner, time stamps, the user's own messages, other
 * people's messages and info lines. submitMessages rebuilds that list through buildItems and then
 * either inserts it whole or applies a DiffUtil diff against the current rows. setCreatedBy,
 * removeCreatedBy and markConsumed store state in fields that buildItems reads on every rebuild,
 * and they also patch the current rows in place. getItemViewType and onCreateViewHolder share one
 * numeric code per row kind, and onBindViewHolder casts each row on the assumption that the two
 * agree.
 */
package com.prilavik.one.chat.view.adapters

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.activities.ImageZoomActivity
import com.prilavik.one.chat.model.ChatMessage
import com.prilavik.one.chat.model.MessageType
import com.prilavik.one.appusage.UserData
import com.prilavik.one.databinding.ChatConversationCreatedBinding
import com.prilavik.one.databinding.ChatConversationInfoBinding
import com.prilavik.one.databinding.ChatConversationMessageIncomingBinding
import com.prilavik.one.databinding.ChatConversationOthersMessageBinding
import com.prilavik.one.databinding.ChatConversationTimestampBinding
import com.prilavik.one.databinding.MessageContentBinding
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.text.LinkMovement
import com.prilavik.one.text.SpannableUtils
import com.prilavik.one.utils.DateFormats
import com.prilavik.one.utils.Logger
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

/**
 * Adapter to display a list of messages.
 */
internal class ConversationAdapter(private val context: Activity, private val chatId: Long) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows currently shown, in display order; every notify call and every bind reads this list, so
     * it must change together with the matching notification.
     */
    private var items: MutableList<ConversationData> = mutableListOf()
    /**
     * Kept apart from items so that every rebuild in buildItems can put the banner back at index 0
     * until removeCreatedBy clears it.
     */
    private var createdBy: ConversationData.CreatedBy? = null
    /**
     * Highest message id treated as consumed; -1 means none, so with ordinary non-negative ids no
     * own message starts out marked as read.
     */
    private var consumedMessageId: Long = -1

    /**
     * Remove info message about who created this conversation.
     */
    fun removeCreatedBy() {
        // Clearing the field first means later calls to submitMessages will not bring the banner
        // back.
        createdBy = null
        // The banner can only sit at index 0, because buildItems and setCreatedBy both insert it
        // there.
        if (items.isNotEmpty() && items[0] is ConversationData.CreatedBy) {
            items.removeAt(0)
            notifyItemRemoved(0)
        }
    }

    /**
     * Set info message about who created this conversation.
     *
     * @param createdByTitle name of user
     * @param createdByDate date when conversation was created
     */
    fun setCreatedBy(createdByTitle: String, createdByDate: Date) {
        val item = ConversationData.CreatedBy(createdByTitle, createdByDate)
        createdBy = item

        // Replaces an existing banner rather than adding a second one, so at most one CreatedBy
        // row is ever present.
        if (items.isNotEmpty() && items[0] is ConversationData.CreatedBy) {
            items[0] = item
            notifyItemChanged(0)
        } else {
            items.add(0, item)
            notifyItemInserted(0)
        }
    }

    /**
     * Store which message was consumed and update item to display this change.
     */
    fun markConsumed(messageId: Long) {
        consumedMessageId = messageId
        // Only the first own message whose id equals messageId exactly is patched here, while the
        // next buildItems marks every own message with an id up to messageId as consumed.
        val indexToUpdate =
                items.indexOfFirst { it is ConversationData.MyMessage && it.message.id == consumedMessageId && !it.hasBeenConsumed }
        if (indexToUpdate >= 0) {
            (items[indexToUpdate] as ConversationData.MyMessage).hasBeenConsumed = true
            notifyItemChanged(indexToUpdate)
        }
    }

    /**
     * Update list of messages in view.
     */
    fun submitMessages(newMessages: List<ChatMessage>) {
        val newItems = buildItems(newMessages)

        // On the first fill there is nothing to diff, so the whole list is inserted; after
        // setCreatedBy has already added the banner, items is no longer empty and the diff path
        // runs instead.
        if (items.isEmpty()) {
            items.addAll(newItems)
            notifyItemRangeInserted(0, newItems.size)
        } else {
            val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = items.size

                override fun getNewListSize() = newItems.size

                @Suppress("ComplexMethod")
                override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                    val oldItem = items[oldPosition]
                    val newItem = newItems[newPosition]

                    return when {
                        // Own and others' messages are matched by message id, so an edited message
                        // counts as the same row and is then checked by areContentsTheSame.
                        oldItem is ConversationData.MyMessage && newItem is ConversationData.MyMessage -> {
                            oldItem.message.id == newItem.message.id
                        }
                        oldItem is ConversationData.OthersMessage && newItem is ConversationData.OthersMessage -> {
                            oldItem.message.id == newItem.message.id
                        }
                        else -> {
                            // Banners, time stamps and info rows have no id and rely on data class
                            // equality; a time stamp row with the same date matches across
                            // rebuilds.
                            oldItem == newItem
                        }
                    }
                }

                @Suppress("ComplexMethod")
                override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                    val oldItem = items[oldPosition]
                    val newItem = newItems[newPosition]

                    return when {
                        oldItem is ConversationData.MyMessage && newItem is ConversationData.MyMessage -> {
                            // Besides the message itself, changes to the read indicator or its
                            // visibility must count as a content change, otherwise the sent or
                            // read icon would not be redrawn.
                            oldItem.message.isSimilarMessage(newItem.message) &&
                                    oldItem.showMessageIndicator == newItem.showMessageIndicator &&
                                    oldItem.hasBeenConsumed == newItem.hasBeenConsumed
                        }
                        oldItem is ConversationData.OthersMessage && newItem is ConversationData.OthersMessage -> {
                            oldItem.message.isSimilarMessage(newItem.message)
                        }
                        else -> {
                            oldItem == newItem
                        }
                    }
                }
            })

            // The callback reads items while the diff is calculated, so items may only be replaced
            // afterwards, and it must be replaced before dispatching so the notifications describe
            // the list that binds will read.
            items = newItems
            diff.dispatchUpdatesTo(this)
        }
    }

    /**
     * Two messages count as equal in content when text, sender, image and local flag match and
     * their creation times differ by at most 5000 ms; for example, times 3000 ms apart match,
     * while 6000 ms apart do not.
     */
    private fun ChatMessage.isSimilarMessage(otherMessage: ChatMessage): Boolean = text == otherMessage.text &&
            senderId == otherMessage.senderId &&
            image == otherMessage.image &&
            isLocal == otherMessage.isLocal &&
            abs(createdAt.time - otherMessage.createdAt.time) <= 1000 * 5

    /**
     * Rebuilds the full row list from scratch on every call, reading createdBy and
     * consumedMessageId as they stand at that moment.
     */
    private fun buildItems(list: List<ChatMessage>): MutableList<ConversationData> {
        val tmpList: MutableList<ConversationData> = mutableListOf()
        createdBy?.let {
            tmpList.add(it)
        }

        var lastMessageDate: Date? = null

        // Only the message with the highest id gets the indicator, and only if it is the user's
        // own; an empty list gives -1.
        val latestMessageId = list.maxByOrNull { it.id }?.id ?: -1L

        list.forEach {
            // Work on a copy of the message
            val newItem = it.copy()

            // A time stamp is added when a message is at least 10 minutes after the last stamped
            // message, not the previous message; for example, with a stamp at minute 0, messages
            // at minutes 5 and 9 get none, and one at minute 10 gets a new stamp because 10 is not
            // greater than 10.
            var addTimeStamp = true
            lastMessageDate?.let {
                val lastDateCal = Calendar.getInstance()
                lastDateCal.time = lastMessageDate
                lastDateCal.add(Calendar.MINUTE, 10)

                if (lastDateCal.time > newItem.createdAt) {
                    addTimeStamp = false
                }
            }

            if (addTimeStamp) {
                lastMessageDate = newItem.createdAt
                // The stamp is added before the message type is checked, so a skipped message type
                // can still produce a time stamp row.
                tmpList.add(ConversationData.TimeStamp(lastMessageDate!!))
            }

            when (it.messageType) {
                MessageType.Normal -> {
                    // A message counts as the user's own when its actor id equals
                    // UserData.oneUserId; a null actor always falls through to the others branch.
                    if (newItem.actor?.id == UserData.oneUserId) {
                        tmpList.add(ConversationData.MyMessage(newItem, newItem.id == latestMessageId, newItem.id <= consumedMessageId))
                    } else {
                        // The first message always adds a time stamp because lastMessageDate
                        // starts null, so tmpList is never empty here and last() cannot fail.
                        val previousItemMessage = tmpList.last()
                        // A message is a follow-up only when the row directly before it is a
                        // message from the same actor, so a time stamp in between starts a new
                        // group.
                        val isFollowUp = if (previousItemMessage is ConversationData.OthersMessage) {
                            previousItemMessage.message.actor == newItem.actor
                        } else {
                            false
                        }
                        tmpList.add(ConversationData.OthersMessage(newItem, isFollowUp))
                    }
                }
                MessageType.Info -> tmpList.add(ConversationData.Info(newItem))
                else -> { /* other message types are skipped */ }
            }
        }
        return tmpList
    }

    internal class CreatedByHolder(val binding: ChatConversationCreatedBinding) : RecyclerView.ViewHolder(binding.root)
    internal class TimeStampHolder(val binding: ChatConversationTimestampBinding) : RecyclerView.ViewHolder(binding.root)
    internal class MyMessageHolder(val binding: ChatConversationMessageIncomingBinding) : RecyclerView.ViewHolder(binding.root)
    internal class OthersMessageHolder(val binding: ChatConversationOthersMessageBinding) : RecyclerView.ViewHolder(binding.root)
    internal class InfoHolder(val binding: ChatConversationInfoBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * The codes here must match getItemViewType; code 3 reaches the else branch, which inflates
     * the others' message layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        0 -> CreatedByHolder(ChatConversationCreatedBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        1 -> TimeStampHolder(ChatConversationTimestampBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        2 -> MyMessageHolder(ChatConversationMessageIncomingBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        4 -> InfoHolder(ChatConversationInfoBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        else -> OthersMessageHolder(ChatConversationOthersMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    /**
     * The large and original URLs differ only in the size segment; the large one fills the list
     * cell and the original one is passed to the zoom screen.
     */
    private fun buildLargeImageUrl(fileId: String, fileName: String): String {
        return "${PrilavikOne.serverBaseUrl}/api/v2/chat/image/$chatId/$fileId/Large/$fileName"
    }

    private fun buildOriginalImageUrl(fileId: String, fileName: String): String {
        return "${PrilavikOne.serverBaseUrl}/api/v2/chat/image/$chatId/$fileId/Original/$fileName"
    }

    @Suppress("LongMethod")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CreatedByHolder -> {
                // These casts are only valid while getItemViewType and onCreateViewHolder map each
                // row kind to the same holder class.
                val item = items[position] as ConversationData.CreatedBy
                holder.binding.setCreatedByTitle(item.createdByTitle)
                holder.binding.setCreatedByDate(DateFormats.formatDate(item.createdByDate, "g"))
            }
            is TimeStampHolder -> {
                val item = items[position] as ConversationData.TimeStamp
                holder.binding.setTimestamp(DateFormats.formatDate(item.timestamp, "g"))
            }
            is MyMessageHolder -> {
                val item = items[position] as ConversationData.MyMessage
                val binding = holder.binding.messageContent
                item.message.bindMessageContent(binding)

                // The read or sent indicator is hidden for local messages even when this is the
                // newest message.
                binding.setShowMessageIndicator(item.showMessageIndicator && !item.message.isLocal)

                if (item.showMessageIndicator && !item.message.isLocal) {
                    if (item.hasBeenConsumed) {
                        binding.messageIndicator.setImageResource(R.drawable.ic_prilavik_chat_message_read)
                    } else {
                        binding.messageIndicator.setImageResource(R.drawable.ic_prilavik_chat_message_sent)
                    }
                }

                holder.binding.executePendingBindings()
            }
            is OthersMessageHolder -> {
                val item = items[position] as ConversationData.OthersMessage
                val resources = PrilavikOne.instance.resources

                // Set profile image
                val initials = item.message.senderName?.let { name ->
                    if (name.isNotEmpty()) {
                        val builder = StringBuilder()
                        // Initials come from at most the first two whitespace-separated words, and
                        // only words accepted by hasText contribute. For example, a two-word
                        // name whose words both pass gives two letters. A null name gives an empty
                        // placeholder text.
                        name.split("\\s+".toRegex())
                            .withIndex()
                            .takeWhile { it.index < 2 }
                            .forEach { if (DateFormats.hasText(it.value)) builder.append(it.value[0]) }
                        builder.toString()
                    } else {
                        name
                    }
                } ?: ""
                // The initials bitmap is always built, serving both as the final icon when there
                // is no image URL and as the placeholder while a remote image loads.
                val placeholder = BitmapDrawable(resources, ImageUtils.createTextBitmap(initials))

                if (item.message.actor?.imageUrl == null) {
                    holder.binding.actorIcon.setImageDrawable(placeholder)
                } else {
                    // Smart cast from the null check above lets imageUrl be passed as non-null;
                    // the icon is cropped to a circle.
                    ImageLoader.loadImage(context, item.message.actor.imageUrl, holder.binding.actorIcon,
                            placeholderDrawable = placeholder, circleCrop = true)
                }

                holder.binding.setSenderName(item.message.senderName)
                // The follow-up flag lets the layout handle grouping for consecutive messages from
                // the same sender.
                holder.binding.setIsFollowUp(item.isFollowUp)
                item.message.bindMessageContent(holder.binding.messageContent)

                holder.binding.executePendingBindings()
            }
            is InfoHolder -> {
                val item = items[position] as ConversationData.Info
                holder.binding.setText(item.message.text)
                holder.binding.executePendingBindings()
            }
        }
    }

    /**
     * Shared by own and others' holders; since holders are recycled, the image state is reset on
     * every bind so a reused view does not keep the previous message's picture or click action.
     */
    private fun ChatMessage.bindMessageContent(binding: MessageContentBinding) {
        text?.let {
            // Below Android N the one-argument fromHtml is used; both branches then make links
            // clickable and set the same movement method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                @Suppress("DEPRECATION") val spannedText = Html.fromHtml(it) as Spannable
                SpannableUtils.makeLinksClickable(spannedText)
                binding.messageText.text = spannedText
            } else {
                val spannedText = Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY) as Spannable
                SpannableUtils.makeLinksClickable(spannedText)
                binding.messageText.text = spannedText
            }

            binding.messageText.movementMethod = LinkMovement.getInstance()
        }

        binding.setImageLoading(false)

        binding.setHasImage(image != null)

        binding.setImageClickListener(null)
        binding.chatImage.setImageBitmap(null)

        // The image-only mode is set when there is an image but no text, here for a remote image
        // and again below for a local bitmap.
        binding.setImageOnly(image != null && text.isNullOrEmpty())

        image?.let {
            // The loading flag stays on until the loader's callback runs, whether the load
            // succeeded or failed.
            binding.setImageLoading(true)
            val fullImageUrl = buildLargeImageUrl(it.fileId, it.fileName)
            ImageLoader.loadImage(context, fullImageUrl, binding.chatImage, onLoaded = { success ->
                if (!success) {
                    Logger.error("Could not load chat image. File ID: ${it.fileId}, Filename: ${it.fileName}", tag = "ConversationAdapter")
                }

                binding.setImageLoading(false)
            })

            // A tap opens the zoom screen with the original-size URL and the currently shown
            // drawable, using a shared element transition named image.
            binding.setImageClickListener(View.OnClickListener { v ->
                val intent = Intent(context, ImageZoomActivity::class.java)
                intent.putExtra("com.prilavik.one.EXTRA_IMAGE_URL", buildOriginalImageUrl(it.fileId, it.fileName))
                ImageZoomActivity.putSmallImageExtra(context, intent, binding.chatImage.drawable)

                val options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(context, binding.chatImage, "image")
                context.startActivity(intent, options.toBundle())
            })
        } ?: run {
            // Without a remote image, a bitmap already held on the message is shown directly, with
            // no click listener and no loading state.
            bitmap?.let {
                binding.setHasImage(true)
                binding.setImageOnly(text.isNullOrEmpty())
                binding.chatImage.setImageBitmap(it)
            }
        }

        binding.executePendingBindings()
    }

    override fun getItemViewType(position: Int): Int {
        // Each row kind maps to a fixed code; the when has no else because ConversationData is
        // sealed, so adding a kind forces a new code here and a matching case in
        // onCreateViewHolder.
        return when (items[position]) {
            is ConversationData.CreatedBy -> 0
            is ConversationData.TimeStamp -> 1
            is ConversationData.MyMessage -> 2
            is ConversationData.OthersMessage -> 3
            is ConversationData.Info -> 4
        }
    }

    override fun getItemCount(): Int = items.size

    private sealed class ConversationData {
        data class CreatedBy(val createdByTitle: String, val createdByDate: Date) : ConversationData()
        data class TimeStamp(val timestamp: Date) : ConversationData()
        /**
         * The two flags are mutable so that markConsumed can update the row in place before
         * notifying.
         */
        data class MyMessage(val message: ChatMessage, var showMessageIndicator: Boolean, var hasBeenConsumed: Boolean) : ConversationData()
        data class OthersMessage(val message: ChatMessage, val isFollowUp: Boolean) : ConversationData()
        data class Info(val message: ChatMessage) : ConversationData()
    }
}
