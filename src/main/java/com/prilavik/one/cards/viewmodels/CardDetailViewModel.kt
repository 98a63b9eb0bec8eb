/*
 * Keeps a detail screen's card id, two coroutine scopes and its close callback alive across
 * configuration changes, and closes the screen when the repository reports that the card was
 * removed. Both scopes run on Main and are cancelled together in onCleared.
 */
package com.prilavik.one.cards.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.main.dataaccess.CardRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The state of a card's detail screen: which card it shows, and the scopes its work runs in,
 * which end with the screen. When the card is removed from the card pool, [onFinish] closes the
 * screen.
 */
class CardDetailViewModel(
    /** The id of the card shown. */
    val cardId: Int,
    /** Closes the screen; each new screen of this view model sets its own. */
    var onFinish: () -> Unit
) : ViewModel() {

    /** Loads the card and updates the screen, on Main. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Runs the card's actions; a failed action does not stop the others. */
    val actionScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        // The lambda reads [onFinish] at the moment of removal, so the callback set by the newest
        // screen is the one that runs.
        CardRepository.addRemoveListener(this) { id, _ -> if (id == cardId) onFinish() }
    }

    override fun onCleared() {
        // Cancelling stops any loading or action still running once the screen is gone for good.
        scope.cancel()
        actionScope.cancel()
    }

    /** Makes the view model of the card [cardId]; [onFinish] closes the screen. */
    class Factory(private val cardId: Int, private val onFinish: () -> Unit) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CardDetailViewModel(cardId, onFinish) as T
    }
}
