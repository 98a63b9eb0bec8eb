/*
 * Turns one card's JSON into a Card and keeps its app state. The private constructor is reached
 * only through parse, which first builds a fresh CardDefinition from the card's "Definition"
 * object. The constructor then reads the identity and flag fields, and its init block writes the
 * card's "Data" values into that definition's view model. Afterwards the card hands its app out
 * through data(). Opening, reloading and the seen state go through CardRepository. The list of
 * recently used cards is kept in AppPreferences as a space-separated list of ids.
 */
package com.prilavik.one.model

import com.prilavik.one.data.CardDefinition
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.optStringOrNull
import org.json.JSONException
import org.json.JSONObject

/**
 * One card of a stream: its identity, its app (the screens, fields and actions from its
 * `Definition`, filled with the card's own `Data` values) and its state in the app.
 */
class Card private constructor(json: JSONObject, private val definition: CardDefinition, markSeen: Boolean) {

    /**
     * getInt throws a JSONException when "Id" is missing or not a number, and parse turns that
     * into a null card, so every Card object has an id.
     */
    val id: Int = json.getInt("Id")

    /** The card's instance on the server; the card id of its actions. */
    val instanceId: String? = json.optStringOrNull("InstanceId")

    /** The template the card was made from. */
    val templateId: Int = json.optInt("TemplateId")

    /** The screen kind the card opens in (see CardScreen). */
    val type: Int = json.optInt("Type")

    /**
     * Missing keys here and below fall back to the org.json defaults: an empty string for
     * optString, 0 for the number getters and false for the Boolean ones.
     */
    private val appId: String = json.optString("AppId")

    private val cardIndex: Int = json.optInt("CardIndex")

    /** Orders the streams: a higher key comes first. */
    val sortKey: Long = json.optLong("SortKey")

    /** When the card arrived, in epoch milliseconds. */
    val timestamp: Long = json.optLong("Timestamp")

    /** The name of the card's source, shown in its header. */
    val sourceTitle: String? = json.optJSONObject("Source")?.optStringOrNull("Title")

    /** The URL of the source's icon. */
    val sourceIcon: String? = json.optJSONObject("Source")?.optStringOrNull("Icon")

    val isImportant: Boolean = json.optBoolean("IsImportant")

    /** True when the card can only be used online. */
    val isOnline: Boolean = json.optBoolean("IsOnline")

    val isDismissable: Boolean = json.optBoolean("IsDismissable")

    val hasRoundedHeader: Boolean = json.optBoolean("HasRoundedHeader")

    val isAvailableOffline: Boolean = json.optBoolean("IsAvailableOffline")

    /**
     * Starts from the server's value; after that only assignments in the app change it.
     */
    var isBookmarked: Boolean = json.optBoolean("IsBookmarked")

    /** Whether the user has seen the card in a stream. */
    var seen: Boolean = markSeen

    /** Set while the card's data reloads after it failed, so it is not shown meanwhile. */
    var isHidden: Boolean = false

    /** Whether the user has opened the card. */
    var isOpened: Boolean = false
        /**
         * Only markOpened changes this flag.
         */
        private set

    /**
     * Runs after the property initializers above, so the card's fields are read before the view
     * model is filled. Raw values (nested objects, arrays, JSONObject.NULL) are passed on as
     * org.json gives them. Each parse call builds its own definition, so these values land in this
     * card's view model only.
     */
    init {
        // The card's own values go into its app's view model.
        json.optJSONObject("Data")?.let { data ->
            data.keys().forEach { key -> definition.settings.setValue(key, data.get(key)) }
        }
    }

    /** The card's app: its screens, fields and actions. */
    fun data(): CloudApplication = definition

    /** The id of the app the card belongs to. */
    fun getAppId(): String = appId

    /** The card's position among the cards of its app. */
    fun getCardIndex(): Int = cardIndex

    /** Loads the card again from the server, replacing it in the card pool. */
    fun reloadData() {
        // Passes the card's numeric id, not instanceId.
        CardRepository.refreshCard(id, true)
    }

    /** Records whether the user opened the card; an opened card is also seen. */
    fun markOpened(opened: Boolean) {
        // Setting false only clears the flag; it never touches the seen state.
        isOpened = opened
        // The repository is asked to mark the card seen only on an open of a card not yet seen, so
        // reopening a seen card makes no call.
        if (opened && !seen) CardRepository.markCardsSeen(this)
    }

    /** Puts the card first in the list of recently used cards (at most [RECENT_MAX]). */
    fun addToRecentCards() {
        // Reads the stored ids and drops blanks and this card's own id, so the card is never
        // listed twice. Example: stored "5 3 7" with id 3 gives [5, 7].
        val recent = AppPreferences.getString(KEY_RECENT, null)
            ?.split(" ")?.filter { it.isNotEmpty() && it != id.toString() }.orEmpty()
        // Puts this id in front and keeps the first RECENT_MAX entries. Continuing the example,
        // the list becomes "3 5 7". With 20 ids already stored and a new id added, the oldest one
        // falls off the end.
        AppPreferences.edit()
            .putString(KEY_RECENT, (listOf(id.toString()) + recent).take(RECENT_MAX).joinToString(" "))
            .apply()
    }

    companion object {
        private const val KEY_RECENT = "com.prilavik.one.Card.RECENT_CARD_IDS"
        private const val RECENT_MAX = 20

        /**
         * Reads a card from `cards/card/{id}/` or a `cards/sync` list entry; null when it has no id
         * or no readable definition. [markSeen] is the card's first seen state.
         */
        fun parse(json: JSONObject, markSeen: Boolean = true): Card? {
            // Only JSONExceptions are caught; any other exception from the definition or the
            // constructor reaches the caller.
            return try {
                // The definition is read before the card itself, so a missing or malformed
                // "Definition" also gives null.
                val definition = CardDefinition(json.getJSONObject("Definition"))
                Card(json, definition, markSeen)
            } catch (e: JSONException) {
                // Uses opt so that logging a card without "Id" does not throw a second time.
                Logger.d("Could not parse card ${json.opt("Id")}", e)
                null
            }
        }
    }
}
