/*
 * Builds a card's screen from its fields: showScreen looks the screen up in the card's data,
 * creates a view for each field, adds it to mainLayout with spacing margins, and puts the action
 * bar into actionParent. Each created view is passed to attachView and recorded in views, so
 * update can remove them all and rebuild the same screen from new data. Callbacks registered while
 * building run once after every view is added, then the list is emptied. The coroutine Job behind
 * coroutineContext is cancelled when a hosting AppCompatActivity is destroyed.
 */
package com.prilavik.one.cards.view.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions2.AppField
import com.prilavik.one.actions2.CardTitle
import com.prilavik.one.actions2.Web
import com.prilavik.one.resources.Dimens
import com.prilavik.one.model.Card
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.model.Screen
import com.prilavik.one.utils.Logger
import com.prilavik.one.views.AppFieldContainer
import com.prilavik.one.views.CardContainer
import com.prilavik.one.views.ControlView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

class CardController(
    private val mainLayout: ViewGroup,
    private val context: Context,
    private val card: Card,
    private val actionParent: ViewGroup,
    private val actionsContext: ActionExecutor,
    /* If we should pass a listener to touchable things. */
    private val touchListener: View.OnTouchListener? = null
) : CardContainer {

    /**
     * Computed on each read, so it can name scope even though scope is declared further down.
     */
    override val coroutineContext: CoroutineContext
        get() = scope + Dispatchers.Main

    /**
     * Starts as the card's own data; update replaces it, and later field views are built from the
     * replacement.
     */
    private var cardData = card.data()

    /** The id of the screen shown, for [update]. */
    private var screenID: String? = null

    override val views: List<View> = mutableListOf()

    override val callbacks: List<() -> Unit> = mutableListOf()

    private val scope = Job()


    override lateinit var screen: Screen

    /**
     * Throws IllegalStateException when the screen id is not in the card data, after screenID has
     * already been stored.
     */
    fun showScreen(screenID: String) {
        this.screenID = screenID

        Logger.d("Creating card" +
                "\nApplication ID: ${card.getAppId()}" +
                "\nCard ID: ${card.id}")


        screen = cardData.findScreen(screenID)
            ?: error("Card screen not found: $screenID")

        val content = screen.content

        val isSummary = when (screenID) {
            "SummaryScreen" -> true
            else -> false
        }


        // Data below version 8 carries no title field, so a default title is placed above every
        // other field.
        if (cardData.getVersion() < 8) {
            addField(CardTitle.default, isSummary)
        }

        var hasFullScreenWebView = false
        content.fields.forEach { field ->

            addField(field, isSummary)
            if (!hasFullScreenWebView && field is Web && field.isFullScreen) {
                hasFullScreenWebView = true
            }
        }

        // Only the detail screen sizes a full-screen web field to the room it has left.
        if (hasFullScreenWebView && context is CardDetailActivity) {
            addCallback {
                context.handleFullScreenWebControl(mainLayout, mainLayout)
            }
        }

        content.actions?.let { actions ->

            val actionView = CardActionsWrapper(context, card, actions, actionsContext, this)
            actionParent.addView(actionView)
            attachView(actionView)
        }

        // The views are all added now; each callback runs once.
        callbacks.forEach { it() }
        (callbacks as MutableList).clear()
    }

    /**
     * Shows the app [app] of the card (the same app after its view model changed, or a newer
     * one) again on the screen shown.
     */
    fun update(app: CloudApplication) {
        cardData = app
        // Views are detached from whatever parent holds them, which covers both mainLayout and
        // actionParent.
        views.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        (views as MutableList).clear()
        // Does nothing if showScreen was never called.
        screenID?.let { showScreen(it) }
    }


    /** Creates the view of a field and adds it to the main layout. */
    private fun addField(field: AppField<*>, isSummary: Boolean) {


        // The context must implement AppFieldContainer, otherwise this throws
        // ClassCastException.
        val view = field.createView(context, cardData, null,
            context as AppFieldContainer,
            actionsContext)

        if (isSummary) {
            touchListener?.let { setTouchListener(view, it) }
        }

        mainLayout.addView(view, buildLayoutParams(view))
        attachView(view)
    }

    /**
     * For example, inside CardDetailActivity a normal field gets detailMargin on both sides and
     * spacing above and below, while a full-width control gets 0 on the sides and keeps the
     * spacing.
     */
    private fun buildLayoutParams(view: View): ViewGroup.LayoutParams {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)

        var side = if (context is CardDetailActivity)
            Dimens.detailMargin
        else
            Dimens.listMargin

        if (view is ControlView<*>) {

            // Controls with flag 1 get no side margins.
            if (view.hasFlag(ControlView.FLAG_FULL_WIDTH)) {
                side = 0
            }
        }

        params.setMargins(side, Dimens.spacing, side, Dimens.spacing)

        return params
    }

    private fun attachView(view: View) {
        addView(view)
    }


    /**
     * Only ControlView fields take the listener; any other view, or null, is left unchanged.
     */
    private fun setTouchListener(view: View?, tl: View.OnTouchListener) {
        when (view) {

            is ControlView<*> -> {
                view.touchListener = tl
            }
        }
    }

    init {
        // Every field gets spacing above and below, so this negative padding pulls in the outer
        // margin of the first and last field.
        mainLayout.setPadding(0, -Dimens.spacing, 0, -Dimens.spacing)
        (context as? AppCompatActivity)?.lifecycle?.addObserver(object: LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() { scope.cancel() }
        })
    }
}
