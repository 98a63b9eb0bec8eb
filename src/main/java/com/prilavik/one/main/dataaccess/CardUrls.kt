package com.prilavik.one.main.dataaccess

import com.prilavik.one.R
import com.prilavik.one.PrilavikOne

var favoritesUrl = "cards/favorites"
    private set
val cardsCount: Int = PrilavikOne.appContext().resources.getInteger(R.integer.get_cards_count)
/**
 * Fixed once from cardsCount, e.g. 20 gives "cards/sync/?count=20&filter=tasks".
 */
val tasksSyncUrl = "cards/sync/?count=$cardsCount&filter=tasks"
val favSyncUrl = "cards/sync/?count=$cardsCount&filter=fav"
