/*
 * Reads the card id from the intent, takes the card from the repository or fetches and stores it,
 * and then adds a summary view of it to the container. The progress view is hidden either way. A
 * card that cannot be had shows a toast and closes the screen.
 */
package com.prilavik.one.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.prilavik.one.R
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.model.Card
import com.prilavik.one.utils.ToastUtils
import com.prilavik.one.views.AppFieldContainer
import com.prilavik.one.views.ScreenHeader
import kotlinx.coroutines.launch

/**
 * Shows one card opened from a push or a link (extra `com.prilavik.one.Card.EXTRA_CARD_ID`) as its
 * summary. A card that is not in memory is loaded from the server; tapping it opens its detail
 * screen. It hosts the card's fields.
 */
class PushActivity : BaseActivity(), AppFieldContainer {

    /**
     * Routes SummaryCard's activity starts through this activity, so their results return here.
     */
    private val starter = object : SummaryCard.IntentStarter() {
        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            this@PushActivity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push)
        findViewById<ScreenHeader>(R.id.toolbar).setShowBackButton(true)

        // A missing extra gives 0.
        val cardId = intent.getIntExtra(EXTRA_CARD_ID, 0)
        // Runs on the activity's main scope and is cancelled in onDestroy.
        launch {
            val card = CardRepository.getCard(cardId) ?: loadCard(cardId)
            findViewById<View>(R.id.push_progress).visibility = View.GONE
            if (card == null) {
                ToastUtils.show(this@PushActivity, R.string.toast_card_not_available_anymore)
                finish()
                return@launch
            }
            val summary = SummaryCard(this@PushActivity, starter, card, layoutInflater)
            summary.showSummary()
            findViewById<FrameLayout>(R.id.push_card_container).addView(summary)
        }
    }

    /** Fetches the card from the server and pools it; null when it cannot be had. */
    private suspend fun loadCard(cardId: Int): Card? {
        val json = CardRepository.loadCardData(cardId, false) ?: return null
        // The card is stored only when parsing succeeds; a failed parse returns null.
        return Card.parse(json, false)?.also { CardRepository.insertCard(it) }
    }

    companion object {
        private const val EXTRA_CARD_ID = "com.prilavik.one.Card.EXTRA_CARD_ID"
    }
}
