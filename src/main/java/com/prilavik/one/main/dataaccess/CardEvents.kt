/*
 * Refreshes three streams in sequence: each suspending refresh finishes before the next starts,
 * and an exception from one ends the loop.
 */
package com.prilavik.one.main.dataaccess

import com.prilavik.one.main.dataaccess.CardRepository.StreamType

/**
 * Events that concern every card stream of the main screen.
 */
object CardEvents {

    /**
     * Reloads the hub, tasks and bookmarks streams from the server, one after the other.
     */
    suspend fun refresh() {
        listOf(StreamType.HubType, StreamType.TasksType, StreamType.BookmarksType).forEach {
            CardRepository.getStream(it).refresh()
        }
    }
}
