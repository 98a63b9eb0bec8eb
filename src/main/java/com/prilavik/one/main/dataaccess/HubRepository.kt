/*
 * Runs one request, parses the reply through CardRepository and reports the card ids. A reply that
 * is not JSON, or cards that do not parse, end the call silently.
 */
package com.prilavik.one.main.dataaccess

import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.JsonResponse
import com.prilavik.one.utils.AppPreferences

/**
 * Loads the hub: the user's whole card stream, unfiltered.
 */
object HubRepository {

    /**
     * Fetches the hub from `cards/sync`, pools its cards and hands their ids, in server order, to
     * [callback]. The refresh time is stored only when the ids were parsed; on a failure the
     * callback is not called.
     */
    suspend fun load(callback: (MutableList<Int>) -> Unit) {
        val response = ApiClient.get("cards/sync/?count=$cardsCount")
        if (response !is JsonResponse) {
            return
        }

        val ids = CardRepository.parseCards(response.json) ?: return

        AppPreferences.edit()
            .putLong("com.prilavik.one.HUB_REFRESH_TIME", System.currentTimeMillis())
            .apply()

        // The callback gets its own mutable copy, so changes it makes do not reach the parsed
        // list.
        callback(ids.toMutableList())
    }
}
