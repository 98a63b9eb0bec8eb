package com.prilavik.one.model.actions

/**
 * An action that opens another card.
 */
interface OpenCardAction {
    /** The card's id, or the binding that resolves to it. */
    val cardId: String?

    /** The number of the screen to open the card on (a CardScreen id); null for the default. */
    val cardType: String?
}
