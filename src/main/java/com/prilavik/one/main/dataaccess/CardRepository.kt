/*
 * Keeps one shared pool of parsed cards keyed by id and exposes several card streams: hub, tasks,
 * search, bookmarks and one per profile. Each stream holds an ordered list of ids that is joined
 * with the pool to produce the cards it shows. Streams are created lazily by getStream under a
 * lock and kept in a weakly referenced set. A refresh fetches JSON through ApiClient and hands it
 * to parseCards, which puts every card into the pool on the main thread and returns the ids. The
 * object also tracks recently seen card ids in preferences, caches card definitions, toggles
 * bookmarks and asks the user whether to retry after timeouts.
 */
package com.prilavik.one.main.dataaccess

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.model.Card
import com.prilavik.one.data.CardData
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.ApiTimeout
import com.prilavik.one.network.JsonResponse
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.common.dialogs.DialogManager
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Collections
import java.util.LinkedHashMap
import java.util.WeakHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.min

object CardRepository {
    /**
     * Makes parseCards runs wait for each other and for the bookmark-list edit in
     * toggleCardBookmarked.
     */
    private val mutex = Mutex()
    /**
     * One map is mutated in place and then reassigned to value, because the assignment is what
     * notifies the stream mediators. It is null until the first insert and again after clearCards.
     */
    private val cardPool = MutableLiveData<MutableMap<Int, Card>>()
    /**
     * Every stream's mediator observes this. When it changes, that card's id is left out of the
     * stream's list, but only for that recompute. The next change to the ids or the pool
     * recomputes with no removal.
     */
    val selectedCard = MutableLiveData<Card>()
    /**
     * Guards find-or-create in getStream and the snapshot taken in refreshStreamsIfNeeded.
     */
    private val lock = Any()
    /**
     * Keys are weak, so a stream that nothing else references can be collected. A later getStream
     * for that type then builds a new one.
     */
    private val instances = Collections.newSetFromMap(WeakHashMap<InstanceBase<*>, Boolean>())
    /**
     * Read once from preferences when the object initializes. The list is in insertion order,
     * oldest first, which markCardsSeen relies on when it trims.
     */
    private val seenCardIds = loadSeenCardIds()

    /**
     * Keyed by CardData.key. It only grows until saveCardDefinitions replaces its contents.
     */
    private val definitionCache = LinkedHashMap<String, CardData>()

    val refreshing = MutableLiveData(false) as LiveData<Boolean>

    /**
     * Copies the set under the lock so the refreshes run without holding it. Only tasks and
     * bookmarks streams that already exist are refreshed; none are created here.
     */
    fun refreshStreamsIfNeeded() {
        GlobalScope.launch {
            synchronized(lock) { instances.toList() }
                .filter { it.type == StreamType.TasksType || it.type == StreamType.BookmarksType }
                .forEach { it.refresh() }
        }
    }

    /**
     * ProfileStream is a data class, so every call with the same type and id gets the same stream
     * back.
     */
    fun getStreamForProfile(profileType: ProfileType, id: Long): CardStream {
        return getStream(StreamType.ProfileStream(profileType, id))
    }

    sealed class StreamType {
        object HubType : StreamType()
        data class ProfileStream(val type: ProfileType, val id: Long): StreamType()
        object SearchType : StreamType()
        object BookmarksType : StreamType()
        object TasksType : StreamType()
    }

    /**
     * Reached only from getStream, with the lock already held.
     */
    private fun createStream(type: StreamType): InstanceBase<*> {
        val instance: InstanceBase<*> = when(type) {
            is StreamType.HubType -> HubInstance()
            is StreamType.TasksType -> TasksInstance()
            is StreamType.SearchType -> SearchInstanceImpl(type)
            is StreamType.ProfileStream -> ProfileInstance(type)
            is StreamType.BookmarksType -> BookmarksInstance()
        }
        instances.add(instance)
        return instance
    }

    /**
     * The lock makes the lookup and the creation one step, so two callers asking for the same type
     * cannot end up with two instances.
     */
    fun getStream(type: StreamType) : CardStream = synchronized(lock) {
        instances.find { it.type == type } ?: createStream(type)
    }

    /**
     * When loadOnStart is false, every getCards call starts a refresh. The search stream passes
     * true, so it loads only when refresh is called explicitly after setQuery.
     */
    private abstract class InstanceBase<T : StreamType>(val type: T, private val loadOnStart: Boolean = false) : CardStream {
        /**
         * Ordered ids. Bookmark and search code mutate the list in place and then set or post it
         * again so observers are notified.
         */
        val cardIds = MutableLiveData<MutableList<Int>>()

        val state = MutableLiveData<LoadState>()

        override fun getStateLiveData(): LiveData<LoadState> {
            return state
        }

        /**
         * Recomputes the visible list whenever the ids, the selected card or the pool changes.
         */
        private val cards = MediatorLiveData<List<Card>>().also { mediator ->
            mediator.addSource(cardIds) {
                filterCards(mediator, it, null, cardPool.value)
            }
            mediator.addSource(selectedCard) {
                filterCards(mediator, cardIds.value, it?.id, cardPool.value)
            }
            mediator.addSource(cardPool) {
                filterCards(mediator, cardIds.value, null, it)
            }
        }

        /**
         * Leaves the previous value untouched when either the ids or the pool is null, and drops
         * ids that are missing from the pool. Example: ids [3, 7, 9], a pool holding 3 and 9, and
         * removeId 9 give [card 3].
         */
        private fun filterCards(
            mediator: MutableLiveData<List<Card>>,
            cardIds: List<Int>?,
            removeId: Int?,
            cardMap: Map<Int, Card>?
        ) {
            if (cardIds != null) {
                if (cardMap != null) {
                    val filteredIds =
                        if (removeId != null) cardIds.filter { id -> id != removeId } else cardIds
                    val filteredCards = filteredIds.mapNotNull { id -> cardMap[id] }
                    mediator.value = filteredCards
                }
            }
        }

        /**
         * Sets LOADING directly through LiveData.setValue, so this must be called on the main
         * thread. The refresh itself runs in a background coroutine.
         */
        override fun getCards(): LiveData<List<Card>> {
            if (!loadOnStart) {
                state.value = LoadState.LOADING
                GlobalScope.launch { refresh() }
            }

            return cards
        }

        // Nothing to release
        fun finalize() { }
    }

    interface CardStream {
        fun getCards(): LiveData<List<Card>>
        suspend fun refresh()
        fun getStateLiveData(): LiveData<LoadState>
    }

    interface SearchCardStream : CardStream {
        /**
         * Sets the text the next refresh searches for; null leaves the results empty. Call it on
         * the main thread.
         */
        fun setQuery(query: String?)
    }

    enum class LoadState {
        LOADING, ERROR, DONE,
    }

    /**
     * Reports DONE as soon as HubRepository.load returns; this stream has no ERROR path.
     */
    private class HubInstance: InstanceBase<StreamType.HubType>(StreamType.HubType) {
        override suspend fun refresh() {
            HubRepository.load { ids -> cardIds.postValue(ids) }
            state.postValue(LoadState.DONE)
        }
    }

    private class SearchInstanceImpl(searchStream : StreamType.SearchType) : InstanceBase<StreamType.SearchType>(searchStream, true), SearchCardStream {
        val query = MutableLiveData<String>()

        override fun setQuery(query: String?) {
            this.query.value = query
        }

        /**
         * Clears the old ids first so stale results disappear even when the query is null.
         * Assigning the value to itself is needed because clearing in place does not notify
         * observers.
         */
        override suspend fun refresh() {
            withContext(Dispatchers.Main) {
                cardIds.value?.clear()
                cardIds.value = cardIds.value
            }

            // With no query, the state is left as it was and the results stay empty.
            val query = this.query.value ?: return

            // The query is URL-encoded, and the request always asks for the first 25 results.
            val response = ApiClient.get(
                "/cards/search/?q=${URLEncoder.encode(query, "UTF-8")}&count=25&skip=0"
            )

            if(response is JsonResponse) {
                // Parsing runs in a separate main-thread coroutine, so refresh returns without
                // waiting for the new ids or the state change.
                GlobalScope.launch(Dispatchers.Main) {
                    val idList = parseCards(response.json)
                    if (idList != null) {
                        cardIds.value = idList.toMutableList()
                        state.value = LoadState.DONE
                    } else {
                        state.value = LoadState.ERROR
                    }
                }
            } else {
                withContext(Dispatchers.Main) { state.value = LoadState.ERROR }
            }
        }
    }

    private class TasksInstance : InstanceBase<StreamType.TasksType>(StreamType.TasksType) {
        override suspend fun refresh() {
            val response = ApiClient.get(tasksPath())

            // Any response that is not JSON counts as an error.
            if (response !is JsonResponse) {
                withContext(Dispatchers.Main) { state.value = LoadState.ERROR }
                return
            }

            // A parse failure here does not produce ERROR. The old ids stay, and the state still
            // ends as DONE.
            val idList = parseCards(response.json)

            if(idList != null) {
                // The refresh time is written only when parsing succeeded, which keeps
                // isRefreshStale true after a failed parse.
                withContext(Dispatchers.Main) { cardIds.value = idList.toMutableList() }

                // Update refresh time
                AppPreferences.edit()
                    .putLong("com.prilavik.one.TASKS_REFRESH_TIME", System.currentTimeMillis())
                    .apply()
            }

            withContext(Dispatchers.Main) { state.value = LoadState.DONE }
        }
    }

    private class BookmarksInstance : InstanceBase<StreamType.BookmarksType>(StreamType.BookmarksType) {
        override suspend fun refresh() {
            val response = ApiClient.get(bookmarksPath())

            if(response is JsonResponse) {
                // Same main-thread parse-and-publish flow as the search stream, without clearing
                // the previous ids first.
                GlobalScope.launch(Dispatchers.Main) {
                    val idList = parseCards(response.json)
                    if (idList != null) {
                        cardIds.value = idList.toMutableList()
                        state.value = LoadState.DONE
                    } else {
                        state.value = LoadState.ERROR
                    }
                }
            } else {
                withContext(Dispatchers.Main) { state.value = LoadState.ERROR }
            }
        }
    }

    private class ProfileInstance(profileStreamType: StreamType.ProfileStream) : InstanceBase<StreamType.ProfileStream>(profileStreamType) {
        override suspend fun refresh() {
            // The path is built from the profile type, the count configured in resources and the
            // profile id. For example, a count of 20 with USER id 42 gives
            // "cards/sync/?count=20&filter=user:42".
            val path = when (type.type) {
                ProfileType.CHANNEL -> "cards/sync/?count=%d&filter=channel:%d"
                ProfileType.USER -> "cards/sync/?count=%d&filter=user:%d"
            }.format(
                PrilavikOne.instance.resources.getInteger(R.integer.get_cards_count),
                type.id
            )

            val response = ApiClient.get(path)

            if(response is JsonResponse) {
                GlobalScope.launch(Dispatchers.Main) {
                    val idList = parseCards(response.json)
                    if (idList != null) {
                        cardIds.value = idList.toMutableList()
                        state.value = LoadState.DONE
                    } else {
                        state.value = LoadState.ERROR
                    }
                }
            } else {
                withContext(Dispatchers.Main) { state.value = LoadState.ERROR }
            }
        }
    }

    /**
     * Refreshes the hub and then the tasks stream, one after the other in a single coroutine.
     * getStream creates either stream if it does not exist yet.
     */
    fun refreshIfStale() {
        if(isRefreshStale()) {
            GlobalScope.launch {
                getStream(StreamType.HubType).refresh()
                getStream(StreamType.TasksType).refresh()
            }
        }
    }

    private fun isRefreshStale() : Boolean {
        // Removes the "RefreshTime" preference on every call before checking.
        AppPreferences.edit().apply {
            remove("RefreshTime")
            apply()
        }

        // Stale when the older of the two timestamps is more than 15 minutes old, and a missing
        // timestamp reads as 0, so it counts as stale. Example: hub 5 minutes ago and tasks 20
        // minutes ago give a minimum 20 minutes back, and 20 > 15, so the result is stale.
        return System.currentTimeMillis() - min(
            AppPreferences.getLong("com.prilavik.one.HUB_REFRESH_TIME", 0),
            AppPreferences.getLong("com.prilavik.one.TASKS_REFRESH_TIME", 0)
        ) > 15 * 60 * 1000
    }

    /**
     * By default, when no seen ids are stored (the first run, or after clearCards), every card in
     * the batch is marked seen and recorded. Ids added here are not trimmed or saved until
     * markCardsSeen runs.
     */
    suspend fun parseCards(json: JSONObject, loadedAsSeen: Boolean = seenCardIds.isEmpty()): List<Int>? {
        return mutex.withLock {
            try {
                val idList = mutableListOf<Int>()

                json.getJSONArray("List").run {
                    (0 until length()).forEach {
                        getJSONObject(it).also {
                            val card = Card.parse(it)

                            // Entries that Card.parse rejects are skipped rather than failing the
                            // whole batch.
                            if(card != null) {
                                insertCard(card)
                                idList.add(card.id)
                                card.seen = if(loadedAsSeen) {
                                    seenCardIds.add(card.id)
                                    true
                                } else {
                                    seenCardIds.contains(card.id)
                                }
                            }
                        }
                    }
                }

                idList
            } catch(e: JSONException) {
                Logger.d("Could not parse cards.", e)
                null
            }
        }
    }

    /**
     * Runs on the main thread so the pool is read and written from one thread. The map is created
     * on first use.
     */
    suspend fun insertCard(card: Card) = withContext(Dispatchers.Main) {
        val pool = cardPool.value ?: mutableMapOf()
        pool[card.id] = card
        cardPool.value = pool
    }

    /**
     * A standalone result list used by search() and clearSearchResults. It is written through a
     * cast to MutableLiveData.
     */
    val searchResults: LiveData<List<Card>> by lazy { MutableLiveData<List<Card>>() }

    fun search(query: String) {
        GlobalScope.launch {
            val response = ApiClient.get(
                "/cards/search/?q=${URLEncoder.encode(query, "UTF-8")}&count=25&skip=0"
            )

            // A response that is not JSON posts nothing and leaves earlier results in place. A
            // parse error posts null.
            if (response is JsonResponse) {
                (searchResults as MutableLiveData<List<Card>>).postValue(parseSearchResults(response.json))
            }
        }
    }

    private suspend fun parseSearchResults(json: JSONObject): List<Card>? {
        return try {
            val resultList = mutableListOf<Card>()

            // A count of 0 returns an empty list without reading "List".
            if(json.getInt("Count") == 0) {
                return resultList
            }

            json.getJSONArray("List").run {
                (0 until length()).forEach {
                    val resultCard = getJSONObject(it)
                    // optInt yields 0 when "Id" is absent.
                    val id = resultCard.optInt("Id")

                    (getCard(id) ?: Card.parse(resultCard, false))?.apply {
                        seen = seenCardIds.contains(id)
                        resultList.add(this)
                    }
                }
            }

            resultList
        } catch(e: JSONException) {
            Logger.d("Couldn't parse search results", e)
            null
        }
    }

    fun clearSearchResults() {
        (searchResults as MutableLiveData<List<Card>>).postValue(null)
    }

    fun isCardBookmarked(id: Int): Boolean {
        // False when the card is not in the pool.
        return getCard(id)?.run {
            isBookmarked
        } ?: false
    }

    suspend fun toggleCardBookmarked(bookmarked: Boolean, id: Int) : Boolean {
        // true sends a GET and false sends a POST, both to the favourites path with the card id.
        val response =
            if(bookmarked) {
                ApiClient.get(bookmarkTogglePath(), id, force = false)
            } else {
                ApiClient.post(bookmarkTogglePath(), id, force = false)
            }

        val success = response.response()?.isSuccessful == true

        // Local state changes only after a successful request, and only for a card that is in the
        // pool.
        if(success) {
            val card = getCard(id)

            if(card != null) {
                card.isBookmarked = bookmarked

                mutex.withLock {
                    val instance = instances.find { it.type == StreamType.BookmarksType }
                    val current = getCard(id)

                    if(bookmarked) {
                        // Returning inside withLock still releases the mutex.
                        val pool = cardPool.value ?: return success
                        insertCardSorted(pool, instance, current)
                    } else if (instance != null) {
                        // The id is removed in place and the same list is posted again so
                        // observers see the change.
                        instance.cardIds.value?.remove(id)
                        instance.cardIds.postValue(instance.cardIds.value)
                    }
                }
            }
        }

        return success
    }

    suspend fun getCardDefinition(id: String, force: Boolean) : CardData? {
        // A cache hit returns without any network call.
        val cached = definitionCache[id]

        if(cached != null) {
            return cached
        }

        val response = withContext(Dispatchers.Default) {
            ApiClient.get("cards/definition/${id}")
        }

        if (response is JsonResponse) {
            val definition = CardData.parse(response.json, id)

            if(definition != null) {
                // Stored under the definition's own key, which the lookup above uses on later
                // calls.
                definitionCache[definition.key] = definition
            }

            return definition
        }

        // With force set, or on any failure other than a timeout, this returns null without
        // prompting, since cached is null at this point.
        if (force || response !is ApiTimeout) {
            return cached
        }

        // Ask the user whether to retry after a timeout
        return suspendCoroutine { continuation ->
            DialogManager.showError(
                R.string.timeout_card_definition_title,
                R.string.timeout_card_definition_message,
                R.string.yes_text,
                { GlobalScope.launch { continuation.resume(getCardDefinition(id, force)) } },
                R.string.no_text,
                { continuation.resume(null) }
            ) { continuation.resume(null) }
        }
    }

    suspend fun loadCardData(id: Int, force: Boolean) : JSONObject? {
        val response = ApiClient.get("cards/card/$id/", force = force)

        // Returns JSON only for a successful JSON response; other failures return null. A timeout
        // always prompts, whatever the force value.
        if (response !is ApiTimeout) {
            var json: JSONObject? = null
            if(response.response()?.isSuccessful == true) {
                json = (response as? JsonResponse)?.json
            }
            return json
        }

        // Ask the user whether to retry after a timeout
        return suspendCoroutine { continuation ->
            DialogManager.showError(
                R.string.error_card_data_timeout,
                R.string.error_card_data_timeout_message,
                R.string.yes_text,
                { GlobalScope.launch { continuation.resume(loadCardData(id, force)) } },
                R.string.no_text,
                { continuation.resume(null) }
            ) { continuation.resume(null) }
        }
    }

    private fun fetchCard(id: Int): Job {
        return GlobalScope.launch {
            // A failed load or a card that cannot be parsed leaves the pool unchanged.
            val json = loadCardData(id, false) ?: return@launch
            Card.parse(json)?.let { insertCard(it) }
        }
    }

    private fun loadSeenCardIds(): MutableList<Int> {
        val str = AppPreferences.getString("com.prilavik.one.CardManager.SEEN_CARD_IDS", null)

        if(str != null) {
            // Ids are stored separated by spaces, and empty tokens are skipped. A token that is
            // not numeric makes toInt throw while the object initializes.
            return str.split(" ").filter { it.isNotEmpty() }.map { it.toInt() }.toMutableList()
        }

        return mutableListOf()
    }

    fun markCardsSeen(vararg seenCards: Card) {
        seenCards.forEach {
            it.seen = true

            // Skips ids that are already stored so the list holds no duplicates.
            if(!seenCardIds.contains(it.id)) {
                seenCardIds.add(it.id)
            }
        }

        // Drops the oldest ids first. Example: with 100 stored, marking two new cards gives 102,
        // and the first two are removed.
        while(seenCardIds.size > 100) {
            seenCardIds.removeAt(0)
        }

        // Persist the seen card ids
        AppPreferences.edit()
            .putString("com.prilavik.one.CardManager.SEEN_CARD_IDS", seenCardIds.joinToString(" "))
            .apply()
    }

    /**
     * Null when the pool has not been created yet or does not hold the id.
     */
    fun getCard(id: Int) = cardPool.value
        ?.get(id)

    fun clearCards() {
        selectedCard.postValue(null)
        // Later getStream calls build fresh streams, but observers keep whatever stream objects
        // they already hold.
        instances.clear()
        GlobalScope.launch {
            cardPool.postValue(null)
        }
        // With the list empty, the next parseCards call marks its whole batch as seen by default.
        seenCardIds.clear()
        AppPreferences.edit()
            .remove("com.prilavik.one.CardManager.SEEN_CARD_IDS")
            .apply()
    }

    fun saveCardDefinitions(definitions: JSONArray) {
        // Clears the cache before parsing. A JSONException stops the loop, but definitions parsed
        // before it stay cached.
        definitionCache.clear()
        try {
            (0 until definitions.length()).forEach {
                val json = definitions.getJSONObject(it)
                CardData.parse(json)?.also {
                    definitionCache[it.key] = it
                }
            }
        } catch(e: JSONException) {
            Logger.d(e.message, e)
        }
    }

    private fun insertCardSorted(map: Map<Int, Card>, repository: InstanceBase<*>?, card: Card?) {
        if (repository != null && card != null) {
            val cardIds = repository.cardIds.value ?: mutableListOf()
            val id = card.id

            // Card is already in the list
            if(cardIds.contains(id)) {
                return
            }

            // Inserts before the first listed card with a smaller sortKey, which keeps the list in
            // descending order. Example: keys [9, 5, 2] and a new key of 6 give index 1, so the
            // list becomes [9, 6, 5, 2]. A new key of 1 gives -1, so the card is appended.
            val index = cardIds.mapNotNull { map[it] }.indexOfFirst { it.sortKey < card.sortKey }

            if(index >= 0) {
                cardIds.add(index, id)
            } else {
                cardIds.add(id)
            }

            // The list held in the LiveData has already been changed in place; posting it notifies
            // observers.
            repository.cardIds.postValue(cardIds)
        }
    }

    suspend fun evictCard(card: Card) = withContext(Dispatchers.Main) {
        notifyCard(card)
    }

    /**
     * Holds one callback per view model, and a later add replaces the earlier one. Weak keys let a
     * view model be collected without first being removed.
     */
    private val removeListeners = WeakHashMap<ViewModel, (Int, Int) -> Unit>()

    fun addRemoveListener(viewModel: ViewModel, callback: (Int, Int) -> Unit) {
        removeListeners[viewModel] = callback
    }

    fun refreshCard(cardId: Int, forceReload: Boolean) : Job {
        // Nothing changes if the load fails or the card cannot be parsed.
        return GlobalScope.launch(Dispatchers.Main) {
            val json = loadCardData(cardId, forceReload) ?: return@launch
            Card.parse(json)?.let { insertCard(it) }
        }
    }

    private fun notifyCard(card: Card?) {
        // Does nothing when the pool is null or the card is null.
        val pool = cardPool.value ?: return

        if (card != null) {
            val id = card.id
            pool.remove(id)
            cardPool.value = pool
            // Every registered listener receives the removed id and 1.
            removeListeners.values.forEach { it(id, 1) }
        }
    }
}
