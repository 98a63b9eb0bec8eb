/*
 * Maps the server's screen number to a card screen, with the detail screen as the default.
 */
package com.prilavik.one.utils

/**
 * The screen a card opens on, by the number the server gives for it.
 */
enum class CardScreen(val id: Int) {
    /** The card's detail screen (CardDetailActivity). */
    DetailsScreen(0),

    /** The screen of a card opened from a push message or a link (PushActivity). */
    PushScreen(1);

    /**
     * An unknown id such as 7 falls back to DetailsScreen instead of failing.
     */
    companion object {
        /** The screen numbered [id]; the detail screen for an unknown number. */
        fun fromId(id: Int): CardScreen = values().firstOrNull { it.id == id } ?: DetailsScreen
    }
}
