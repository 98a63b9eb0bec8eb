/*
 * Keeps the chat state of the signed-in user in LiveData and refreshes it from the server. start
 * launches one polling loop on Main. Each pass refreshes the unread count, plus the channels,
 * actors and conversations that have active observers, then waits 30 seconds. Each conversation is
 * stored as the server's last copy in loaded plus the unsent messages in localMessages, and
 * publish merges the two into the LiveData that getConversation returns. stop cancels the loop and
 * empties every map and LiveData, so a later start begins from nothing; every public method
 * switches to Main, so the plain maps are only touched on the main thread.
 */
package com.prilavik.one.chat.dataaccess

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.appusage.UserData
import com.prilavik.one.chat.model.ChatActor
import com.prilavik.one.chat.model.ChatActorItem
import com.prilavik.one.chat.model.ChatChannel
import com.prilavik.one.chat.model.ChatImage
import com.prilavik.one.chat.model.ChatMessage
import com.prilavik.one.chat.model.MessageType
import com.prilavik.one.chat.models.CreateChatRequest
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.JsonResponse
import com.prilavik.one.utils.optStringOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * Owns the connection to the chat server (`api/v2/chat/...`) and the chat state of the signed-in
 * user: the channels, the unread count, the actors and the open conversations. While started, it
 * polls the server. All state changes run on the main thread.
 */
object ChatRepository {
    /**
     * The wait between poll passes; the network time of each pass comes on top of it.
     */
    private const val POLL_INTERVAL_MS = 30_000L

    /**
     * The polling job; null or inactive means no polling is running.
     */
    private var connection: Job? = null

    private val channelData = MutableLiveData<List<ChatChannel>>()
    private val unreadData = MutableLiveData(0)
    private val actorData = MutableLiveData<List<ChatActorItem>>()

    /** The last loaded conversation per channel id, without local messages. */
    private val loaded = mutableMapOf<Long, Conversation>()
    /** Messages being sent, per channel id. */
    private val localMessages = mutableMapOf<Long, MutableList<ChatMessage>>()
    private val conversations = mutableMapOf<Long, MutableLiveData<Conversation>>()
    /**
     * Local ids count down from -1 (-1, -2, …), so two pending messages in one channel stay
     * distinct in the list.
     */
    private var nextLocalId = -1L

    /** The user's channels, newest activity first; null until loaded. */
    val channels: LiveData<List<ChatChannel>> = channelData

    /** Number of channels with unread messages; the main screen's chat badge. */
    val unreadCount: LiveData<Int> = unreadData

    /** Everyone the user can chat with, the user included. */
    val actors: LiveData<List<ChatActorItem>> = actorData

    /**
     * One channel's messages, oldest first, with the messages still being sent at the end.
     *
     * @property consumedMessageId the newest message every other member has read, -1 if none
     */
    data class Conversation(
        val channel: ChatChannel,
        val messages: List<ChatMessage>,
        val consumedMessageId: Long
    )

    /**
     * Starts polling the chat server, unless it already runs. Call on the main thread.
     */
    fun start() {
        /**
         * Calling start twice keeps one loop; after stop (null) or a cancelled job, a new loop is
         * launched.
         */
        if (connection?.isActive == true) {
            return
        }
        connection = GlobalScope.launch(Dispatchers.Main) {
            while (isActive) {
                // Chat settings are fetched only while their value is still null.
                if (ChatSettings.chatEnabled.value == null) {
                    ChatSettings.refresh()
                }
                refreshUnreadCount()
                // Only what a screen shows is polled.
                if (channelData.hasActiveObservers()) {
                    refreshChannels()
                }
                if (actorData.hasActiveObservers()) {
                    refreshActors()
                }
                // Conversations that no screen observes keep their last value and are not fetched.
                conversations.filterValues { it.hasActiveObservers() }.keys.forEach { refreshConversation(it) }
                // A cancel() from stop takes effect at this suspension point or at the isActive
                // check.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Stops polling and forgets all chat state. Call on the main thread.
     *
     * @return the cancelled polling job, for the caller to join; null when chat was not started
     */
    fun stop(): Job? {
        val job = connection
        // The reference is cleared before cancelling, so a start right after stop launches a new
        // loop even if the old job has not finished; the returned job lets the caller wait for it.
        connection = null
        job?.cancel()
        loaded.clear()
        localMessages.clear()
        // The LiveData objects stay in the map, so observers keep their reference and just see
        // null.
        conversations.values.forEach { it.value = null }
        channelData.value = null
        actorData.value = null
        unreadData.value = 0
        ChatSettings.clear()
        return job
    }

    /** Loads the channel list and the unread count from `api/v2/chat/channels`. */
    suspend fun refreshChannels() = withContext(Dispatchers.Main) {
        // A failed response or one that is not JSON leaves the current channels and count
        // unchanged.
        val json = (ApiClient.get("api/v2/chat/channels") as? JsonResponse)?.json ?: return@withContext
        // A missing Channels array gives an empty list through objects().
        channelData.value = json.optJSONArray("Channels").objects().map(::parseChannel)
        unreadData.value = json.optInt("UnreadCount")
    }

    /** Loads the unread count from `api/v2/chat/unread`. */
    suspend fun refreshUnreadCount() = withContext(Dispatchers.Main) {
        (ApiClient.get("api/v2/chat/unread") as? JsonResponse)?.json?.let {
            unreadData.value = it.optInt("UnreadCount")
        }
    }

    /** Loads the actors from `api/v2/chat/actors`. */
    suspend fun refreshActors() = withContext(Dispatchers.Main) {
        val json = (ApiClient.get("api/v2/chat/actors") as? JsonResponse)?.json ?: return@withContext
        actorData.value = json.optJSONArray("Actors").objects().map {
            ChatActorItem(parseActor(it), hasConversation = it.optBoolean("HasConversation"))
        }
    }

    /** The conversation of [channelId]; empty until [refreshConversation] has loaded it. */
    fun getConversation(channelId: Long): LiveData<Conversation> =
        conversations.getOrPut(channelId) { MutableLiveData() }

    /**
     * Loads the conversation of [channelId] from `api/v2/chat/channels/{id}/messages`.
     *
     * @return the conversation, or null when the server did not return it
     */
    suspend fun refreshConversation(channelId: Long): Conversation? = withContext(Dispatchers.Main) {
        val json = (ApiClient.get("api/v2/chat/channels/$channelId/messages") as? JsonResponse)?.json
        // Without a Channel object the call returns null, and neither loaded nor the LiveData
        // changes.
        val channel = json?.optJSONObject("Channel") ?: return@withContext null
        // parseMessage drops messages of unknown types by returning null; ConsumedMessageId is -1
        // when absent.
        val conversation = Conversation(
            parseChannel(channel),
            json.optJSONArray("Messages").objects().mapNotNull(::parseMessage),
            json.optLong("ConsumedMessageId", -1L)
        )
        // The server copy replaces the old one whole; pending local messages are kept apart and
        // appended by publish.
        loaded[channelId] = conversation
        publish(channelId)
        conversation
    }

    /**
     * Sends [text] to [channelId]. The message shows at once as local and is replaced by the
     * server's copy once stored.
     *
     * @return whether the server stored the message; on failure the local message is dropped
     */
    suspend fun send(channelId: Long, text: String): Boolean = withContext(Dispatchers.Main) {
        // The name is built from whichever parts exist: with only a first name it is that name
        // alone, and with neither it is empty.
        val ownName = listOfNotNull(UserData.firstName, UserData.lastName).joinToString(" ")
        val ownActor = ChatActor(UserData.oneUserId ?: 0L, ownName, UserData.imageUrl)
        // nextLocalId-- uses the current value and then decrements it, so the first pending
        // message gets -1 and the next -2.
        val local = ChatMessage(nextLocalId--, text, ownActor.id, ownName, null, true, Date(), MessageType.Normal, ownActor)
        localMessages.getOrPut(channelId) { mutableListOf() }.add(local)
        // The pending message shows at once after the server messages, but only if the
        // conversation has been loaded, because publish needs a loaded copy.
        publish(channelId)

        val json = (ApiClient.send("api/v2/chat/channels/$channelId/messages", JSONObject().put("Text", text)) as? JsonResponse)?.json
        // The local copy is removed whether or not the send worked; on failure nothing takes its
        // place.
        localMessages[channelId]?.remove(local)
        val sent = json?.let(::parseMessage)
        if (sent != null) {
            loaded[channelId]?.let { conversation ->
                // A poll may have brought the message already.
                loaded[channelId] = conversation.copy(messages = conversation.messages.filter { it.id != sent.id } + sent)
            }
        }
        publish(channelId)
        if (sent != null) {
            // The channel list is reloaded so the channel's last message and position reflect the
            // send.
            refreshChannels()
        }
        sent != null
    }

    /**
     * Creates a conversation through `api/v2/chat/channels`.
     *
     * @return the new channel's id; 0 or less when it could not be created
     */
    suspend fun createChat(request: CreateChatRequest): Long = withContext(Dispatchers.Main) {
        val body = JSONObject()
            .put("UserIds", JSONArray(request.userIds))
            .put("IsDirect", request.isDirect)
        // Any failure, whether the response is not JSON or the id is missing, becomes -1, so
        // callers test for a value above 0.
        val channelId = (ApiClient.send("api/v2/chat/channels", body) as? JsonResponse)?.json?.optLong("ChannelId", -1L) ?: -1L
        if (channelId > 0) {
            refreshChannels()
        }
        channelId
    }

    /**
     * Tells the server that the user has read [channelId] up to [messageId], and takes the new
     * unread count from the answer.
     */
    suspend fun markRead(channelId: Long, messageId: Long) = withContext(Dispatchers.Main) {
        val json = (ApiClient.send("api/v2/chat/channels/$channelId/read", JSONObject().put("MessageId", messageId)) as? JsonResponse)?.json
            ?: return@withContext
        unreadData.value = json.optInt("UnreadCount")
        // Only the local copy of this channel is marked read; the rest of the list is not
        // reloaded.
        channelData.value = channelData.value?.map { if (it.id == channelId) it.copy(isRead = true) else it }
    }

    private fun publish(channelId: Long) {
        // Nothing is published until the conversation has been loaded once.
        val conversation = loaded[channelId] ?: return
        (getConversation(channelId) as MutableLiveData).value =
            conversation.copy(messages = conversation.messages + localMessages[channelId].orEmpty())
    }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        this?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } } ?: emptyList()

    private fun parseActor(json: JSONObject) =
        ChatActor(json.optLong("Id"), json.optString("Name"), json.optStringOrNull("ImageUrl"))

    /**
     * A missing IsRead counts as read, and createdAt stays null unless CreatedAt is present.
     */
    private fun parseChannel(json: JSONObject) = ChatChannel(
        id = json.optLong("Id"),
        name = json.optStringOrNull("Name"),
        type = json.optInt("Type"),
        memberCount = json.optInt("MemberCount"),
        imageUrl = json.optStringOrNull("ImageUrl"),
        isRead = json.optBoolean("IsRead", true),
        lastMessage = json.optJSONObject("LastMessage")?.let {
            // CreatedAt is read as epoch milliseconds; a missing value becomes 0, which is the
            // epoch itself.
            ChatChannel.LastMessage(it.optLong("Id"), it.optStringOrNull("Content"), Date(it.optLong("CreatedAt")))
        },
        createdByName = json.optJSONObject("CreatedBy")?.optStringOrNull("Name"),
        createdAt = if (json.has("CreatedAt")) Date(json.optLong("CreatedAt")) else null
    )

    /** Messages of a type this app does not know give null. */
    private fun parseMessage(json: JSONObject): ChatMessage? {
        // The Type string must match an enum constant's name exactly, case included; any other
        // value drops the message.
        val type = MessageType.values().firstOrNull { it.name == json.optString("Type") } ?: return null
        val actor = json.optJSONObject("Sender")?.let(::parseActor)
        return ChatMessage(
            id = json.optLong("Id"),
            text = json.optStringOrNull("Text"),
            senderId = actor?.id,
            senderName = actor?.name,
            image = json.optJSONObject("Image")?.let { ChatImage(it.optString("FileId"), it.optString("FileName")) },
            isLocal = false,
            createdAt = Date(json.optLong("CreatedAt")),
            messageType = type,
            actor = actor
        )
    }
}
