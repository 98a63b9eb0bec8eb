/*
 * Shows a card's summary screen in a vertical layout made of an inflated header and a content
 * area, which a CardController fills. When the card data is touchable, a tap without movement
 * opens the card detail through an IntentStarter, and the controller hands the same touch listener
 * to summary controls. Actions from the card pass through an ActionExecutor that runs them via
 * ActionsDelegate, then reloads the card, hides it or opens the detail according to the result
 * codes. The header handles the important banner, the offline notice and an overflow popup for
 * dismissing and bookmarking. The properties are declared in dependency order: touchListener and
 * actionsContext must exist before controller is built from them.
 */
package com.prilavik.one.cards.view.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ShapeDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.actions2.Action
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.common.ui.base.ActivityCallback
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.Card
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.utils.Logger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Card view that shows the summary screen of a card. */
@SuppressLint("ViewConstructor")
class SummaryCard (
    private val hostContext: ActivityCallback,
    private val starter: IntentStarter,
    val cardData: Card,
    val inflater: LayoutInflater) : LinearLayout(hostContext) {

    private val headerLayoutView = inflater.inflate(R.layout.card_header, this, false)

    private val overflowButton = headerLayoutView.findViewById<View>(R.id.overflow_menu)


    private val contentLayout = inflater.inflate(R.layout.card_content, this, false) as LinearLayout

    private var offlineHeader : LinearLayout? = null

    @Volatile
    private var bookmarkBusy = false


    private var actions = ActionsDelegate(
        cloudApplication = cardData.data(),
        appId = cardData.getAppId(),
        cardId = cardData.instanceId,
        cardIndex = cardData.getCardIndex(),
        card = cardData
        )

    /* If we should pass a listener to touchable things. */
    @SuppressLint("ClickableViewAccessibility")
    private val touchListener = if (cardData.data().isTouchable()) {
        // Movement is measured in raw screen pixels from the down position: a down at (100, 200)
        // followed by a move to (105, 215) differs by 15 on y, which is over 10, so the following
        // up opens nothing.
        object : View.OnTouchListener {

            private var moved = false
            private var downPos: Pair<Float, Float>? = null

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                when (event.action and MotionEvent.ACTION_MASK) {

                    MotionEvent.ACTION_DOWN -> {
                        downPos = event.rawX to event.rawY
                        moved = false
                    }

                    MotionEvent.ACTION_UP -> {

                        if (!moved) {
                            // The up is consumed only in this branch; every other event returns
                            // false so the view's own handling still runs.
                            performClick()
                            starter.launch(hostContext, cardData.id)
                            return true
                        }
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Without a down position the touch counts as moved.
                        moved = downPos?.let { (x, y) ->
                            abs(event.rawX - x) > 10 || abs(event.rawY - y) > 10
                        } ?: true
                    }
                }

                return false
            }
        }
    } else null


    private val actionsContext = object: ActionExecutor {

        override suspend fun executeAction(action: Action<*>?, descriptor: ActionDescriptor?): Boolean {

            // Nothing to execute.
            if (action == null)
                return true

            // Each entry of the result is handled in order, so a result holding 0 and then 750
            // reloads the card and then opens the detail.
            return actions.executeAction(hostContext, action, descriptor).let { result ->

                // Result codes: 0 reloads the card, 189 hides and reloads its data, 750 opens the full card.
                // They are read whatever isSuccess is, since 189 comes with a failure.
                for (entry in result) {
                    when (entry.first) {
                        0 -> reloadCard()

                        189 -> {
                            cardData.isHidden = true
                            cardData.reloadData()
                        }

                        750 -> starter.launch(hostContext, cardData.id)
                    }
                }
                result.isSuccess
            }
        }

        // Cancelling an action rebuilds the card from its current data, the same as result code 0.
        override fun cancel() {
            reloadCard()
        }
    }

    private val controller = CardController(contentLayout, hostContext, cardData, this, actionsContext, touchListener)


    init {


        orientation = VERTICAL

        setBackgroundResource(R.drawable.card_background)

        // Touchable cards are clickable.
        if (cardData.data().isTouchable()) {
            isClickable = true
        }

        addView(headerLayoutView)
        addView(contentLayout)
        // Passes null when the card is not touchable, so the card then has no touch listener.
        setOnTouchListener(touchListener)


        // Important header area
        if (cardData.isImportant) {
            val importantBanner = headerLayoutView.findViewById<View>(R.id.important_banner)
            importantBanner.background = ShapeDrawable(ImportantBannerShape(hostContext))
            (overflowButton.layoutParams as RelativeLayout.LayoutParams).apply {
                // Moves the overflow button 7 dp further from the end edge of the header.
                marginEnd += ImageUtils.dpToPx(7)
                overflowButton.layoutParams = this
            }
        }

        if (!cardData.isOnline) {
            // Only cards that are not online look up the offline header; for the others it stays
            // null and setOfflineHeaderVisible does nothing.
            offlineHeader = headerLayoutView.findViewById(R.id.layout_offline_header)
            setOfflineHeaderVisible(PrilavikOne.isOffline)
        }

        findViewById<SlimSourceHeader>(R.id.header_slim).bind(cardData)
    }


    /**
     * Returns false and logs the error when the summary screen is missing or when building any
     * field view throws.
     */
    fun showSummary(): Boolean {
        return try {
            controller.showScreen("SummaryScreen")
            true
        } catch (e: Exception) {
            Logger.error(e.message, e)
            false
        }
    }

    private fun setOfflineHeaderVisible(isOffline: Boolean) {
        // Only show if the application supports offline.
        offlineHeader?.let {
            // When the preference is false or has no value, the visibility from the layout is left
            // unchanged.
            if (AuthPreferences.offlineModeEnabled.value == true) {
                it.visibility = if (isOffline) VISIBLE else GONE
            }
        }
    }

    @SuppressLint("RestrictedApi")
    fun ensureOverflowMenu(dismissable: Boolean) {

        overflowButton.visibility = VISIBLE

        overflowButton.setOnClickListener { view ->

            val context = hostContext
            // A new popup is inflated on every click, so its bookmark state and the dismiss option
            // reflect the card at that moment.
            val popupView = View.inflate(context, R.layout.card_overflow_menu, null)
            val overflowMenu = PopupWindow(popupView).apply {
                width = ViewGroup.LayoutParams.WRAP_CONTENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                isFocusable = true
                elevation = ImageUtils.dpToPx(4).toFloat()
            }

            // The dismiss entry is shown only when both the caller and the card allow dismissing.
            if (!dismissable || !cardData.isDismissable) {
                popupView.findViewById<LinearLayout>(R.id.dismiss_button).visibility = View.GONE
            } else {
                popupView.findViewById<LinearLayout>(R.id.dismiss_button).setOnClickListener {
                    CardRepository.refreshCard(cardData.id, true)
                    overflowMenu.dismiss()
                }
            }

            // Read once when the menu opens; the toggle below sets the opposite of this value.
            val isBookmarked = CardRepository.isCardBookmarked(cardData.id)

            if (isBookmarked) {
                popupView.findViewById<ImageView>(R.id.icon_bookmark).setImageResource(R.drawable.ic_star_filled)
                popupView.findViewById<TextView>(R.id.title_bookmark).text = context.getString(R.string.menu_bookmarks_remove)
            }

            popupView.findViewById<LinearLayout>(R.id.bookmark_button).apply {

                isEnabled = !bookmarkBusy
                setOnClickListener {

                    if (bookmarkBusy) return@setOnClickListener

                    bookmarkBusy = true

                    // The repository call runs on a background dispatcher, and the finally block
                    // clears the flag even when the toggle throws.
                    GlobalScope.launch {
                        try {
                            CardRepository.toggleCardBookmarked(!isBookmarked, cardData.id)
                        } finally {
                            bookmarkBusy = false
                        }
                    }

                    // The menu closes at once, without waiting for the toggle to finish.
                    overflowMenu.dismiss()
                }
            }

            overflowMenu.showAsDropDown(view)
        }
    }

    /**
     * Rebuilds the shown screen from the card's current data, then asks the host to refresh.
     */
    private fun reloadCard() {

        controller.update(cardData.data())

        refreshData()
    }

    fun refreshData() {
        hostContext.refresh()
    }


    fun refreshHeader() {
        findViewById<SlimSourceHeader>(R.id.header_slim).refresh()
    }

    abstract class IntentStarter {

        /**
         * Always uses request code 5555; subclasses choose how the intent is started, and may
         * replace the intent itself.
         */
        fun launch(context: Context, cardId: Int) =

            startActivityForResult(createIntent(context, cardId), 5555)

        protected abstract fun startActivityForResult(intent: Intent, requestCode: Int)

        /**
         * By default the intent opens CardDetailActivity with the card id as an extra.
         */
        protected open fun createIntent(context: Context, cardId: Int) =

            Intent(context, CardDetailActivity::class.java).apply { putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", cardId) }
    }
}
