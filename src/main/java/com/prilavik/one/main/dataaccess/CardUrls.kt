package com.prilavik.one.main.dataaccess

import com.prilavik.one.R
import com.prilavik.one.PrilavikOne

var favoritesUrl = "cards/favorites"
    private set
val cardsCount: Int = PrilavikOne.instance.resources.getInteger(R.integer.get_cards_count)
/**
 * Fixed once from cardsCount, e.g. 20 gives "cards/sync/?count=20&filter=tasks".
 */
val tasksSyncUrl = "cards/sync/?count=$cardsCount&filter=tasks"
val favSyncUrl = "cards/sync/?count=$cardsCount&filter=fav"

/**
 * The tasks stream's sync path, [tasksSyncUrl].
 */
fun tasksPath(): String = tasksSyncUrl

/**
 * The bookmarks (favourites) stream's sync path, [favSyncUrl].
 */
fun bookmarksPath(): String = favSyncUrl

/**
 * The favourites path; a card id is appended to bookmark (GET) or un-bookmark (POST) that card.
 */
fun bookmarkTogglePath(): String = favoritesUrl
