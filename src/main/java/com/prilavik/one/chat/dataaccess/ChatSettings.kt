/*
 * Keeps the server's chat-enabled flag in a LiveData that screens observe. refresh() fetches the
 * settings and writes the flag on the main thread, and clear() empties it when chat stops.
 */
package com.prilavik.one.chat.dataaccess

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.JsonResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The chat settings of the signed-in user, as the chat server reports them.
 */
object ChatSettings {
    /**
     * Only this object writes the flag; outside code reads it through the read-only chatEnabled.
     */
    private val enabled = MutableLiveData<Boolean>()

    /** Whether the user may start conversations; null until loaded. */
    val chatEnabled: LiveData<Boolean> = enabled

    /**
     * Loads the settings from `api/v2/chat/settings`. A failed request keeps the last value.
     */
    suspend fun refresh() = withContext(Dispatchers.Main) {
        (ApiClient.get("api/v2/chat/settings") as? JsonResponse)?.json?.let {
            // A response that is not a JsonResponse, or that has no json, skips this line and
            // leaves the flag as it was.
            enabled.value = it.optBoolean("ChatEnabled")
        }
    }

    /** Forgets the settings, on the main thread; used when chat stops. */
    fun clear() {
        // setValue must run on the main thread, so callers call clear() from there.
        enabled.value = null
    }
}
