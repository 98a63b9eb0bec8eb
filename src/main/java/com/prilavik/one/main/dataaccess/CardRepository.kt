package com.prilavik.one.main.dataaccess

import androidx.lifecycle.MutableLiveData
import com.prilavik.one.network.ApiClient
import com.prilavik.one.utils.LanguageProvider
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object CardRepository {
    private val cardPool = MutableLiveData<MutableMap<String, BaseCardData>>()
    private val mapMutex = Mutex()
    private val streams = mutableListOf<StreamInstance>()

    /**
     * Returns at once; only tasks and favorites streams are refreshed, on a background coroutine.
     */
    fun refreshStreamsIfNeeded() {
        GlobalScope.launch {
            streams.filter { it.type == StreamType.TasksType || it.type == StreamType.FavoritesType }
                .forEach { it.refresh() }
        }
    }

    suspend fun loadCardData(streamId: Int, refresh: Boolean): BaseCardData? {
        val result = CardDataProvider.load(streamId, refresh)
        if (result != null) {
            return result
        }
        // Repeats the load once the session is ready; resumes with null if that fails.
        return suspendCoroutine { continuation ->
            SessionManager.renewSession({
                GlobalScope.launch {
                    // The retry suspends, so it needs a coroutine; a second null result renews the
                    // session again.
                    continuation.resume(loadCardData(streamId, refresh))
                }
            }, {
                continuation.resume(null)
            }, {
                continuation.resume(null)
            })
        }
    }

    suspend fun getCardDefinition(cardId: String, refresh: Boolean): String? {
        val result = withContext(Dispatchers.IO) {
            // With cardId "42" the path is "app/card/42/" followed by the current language.
            ApiClient.get("app/card/" + cardId + "/" + LanguageProvider.currentLanguage())
        }
        if (result != null) {
            return result
        }
        // Repeats the request once the session is ready; resumes with null if that fails.
        return suspendCoroutine { continuation ->
            SessionManager.renewSession({
                GlobalScope.launch(Dispatchers.IO) {
                    continuation.resume(getCardDefinition(cardId, refresh))
                }
            }, {
                continuation.resume(null)
            }, {
                continuation.resume(null)
            })
        }
    }

    fun purgeCards() {
        GlobalScope.launch {
            // The pool is cleared while holding mapMutex so it cannot overlap other locked use; a
            // null map is left alone.
            mapMutex.withLock {
                cardPool.value?.clear()
            }
        }
    }
}
