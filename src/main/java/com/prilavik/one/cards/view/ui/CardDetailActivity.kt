/*
 * Shows the detail screen of one card, whose id comes from an int extra in the launching intent.
 * onCreate takes the card from CardRepository or, when it is absent, fetches and parses it inside
 * the view model's scope, and handleCard then stores it, builds an ActionsDelegate and sets up the
 * UI. Members that depend on the card (cardController, actionsDelegate, connectivityBanner,
 * offlineBanner) exist only after that step, so later callers reach them through card or a null
 * check. Actions from the header or the screen's open action run through executeAction, whose
 * result codes can rebuild the UI or close the screen.
 */
package com.prilavik.one.cards.view.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ShapeDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.appbar.AppBarLayout
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.activities.BaseActivity
import com.prilavik.one.cards.viewmodels.CardDetailViewModel
import com.prilavik.one.common.dialogs.DialogManager
import com.prilavik.one.model.ErrorMessage
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.main.view.ui.ConnectivityBanner
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.Card
import com.prilavik.one.actions2.Action
import com.prilavik.one.utils.DateFormats
import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.PermissionsDelegate
import com.prilavik.one.utils.ScreenUtils
import com.prilavik.one.views.AppFieldContainer
import com.prilavik.one.views.HeaderHolder
import com.prilavik.one.views.ImageRequest
import com.prilavik.one.views.ScreenHeader
import kotlinx.coroutines.launch

/**
 * Passed as executor and host to CardController and to ActionsDelegate.executeAction, so those
 * objects reach back into this screen through the implemented interfaces.
 */
class CardDetailActivity : BaseActivity(), ActionExecutor, PermissionsDelegate.PermissionResultListener,
        HeaderHolder.Host, AppFieldContainer {
    /**
     * Read in onPause and onBackPressed; while it is null, pause is not forwarded and back always
     * falls through to the default handling.
     */
    override var headerCallback: HeaderHolder.Callback? = null

    /**
     * Assigned in setupCardUi, so getScrollView throws UninitializedPropertyAccessException if it
     * is called before a card has been handled.
     */
    private lateinit var scrollView: NestedScrollView
    /**
     * Created in setupCardUi with this activity as both executor and field container; cancel
     * reaches it only when card is set.
     */
    private lateinit var cardController: CardController

    private var connectivityBanner: ConnectivityBanner? = null

    /** Receives the picture that the user picks for a field, see [requestBitmap]. */
    private var bitmapCallback: Pair<ImageRequest, (Bitmap) -> Unit>? = null

    /**
     * A new delegate is built on each handleCard and disposed in finish, but only when a card
     * exists.
     */
    private lateinit var actionsDelegate: ActionsDelegate
    /**
     * Created in onCreate before any card is loaded, because onDestroy and the permission
     * callbacks use it unconditionally.
     */
    private lateinit var permissionsDelegate: PermissionsDelegate
    /**
     * Stays null unless setupOfflineBanner inflates it, in which case updateOfflineBanner does
     * nothing.
     */
    private var offlineBanner: View? = null

    private val viewModel by lazy {
        // A missing extra yields id 0, which is then looked up in the repository like any other
        // id.
        val cardId = intent.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 0)
        // The view model is handed finish() so it can close this screen, also when it outlives
        // an earlier one.
        val onFinish = { finish() }
        ViewModelProviders.of(this, CardDetailViewModel.Factory(cardId, onFinish))
                .get(CardDetailViewModel::class.java).also { it.onFinish = onFinish }
    }

    private var card: Card? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_detail)

        // The bottom slide-in is used only when the extra is present and true; any other case
        // slides in from the right.
        if (intent.hasExtra("com.prilavik.one.CardDetailActivity.EXTRA_PUSH_ANIMATION") &&
                intent.getBooleanExtra("com.prilavik.one.CardDetailActivity.EXTRA_PUSH_ANIMATION", false)) {
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, R.anim.activity_no_animation)
        } else {
            overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left)
        }

        permissionsDelegate = PermissionsDelegate.create(this)

        // The first read of viewModel here creates it, so the card id is fixed from this intent.
        val existingCard = CardRepository.getCard(viewModel.cardId)
        if (existingCard == null) {
            Logger.d("Card not found. Trying to load from server.")
            // Both failure branches end with an error dialog and no card, so every card-dependent
            // setup is skipped.
            viewModel.scope.launch {
                showProgress(getString(R.string.loading_dialog_text))
                val cardData = CardRepository.loadCardData(viewModel.cardId, false)
                if (cardData != null) {
                    val card = Card.parse(cardData, false)
                    if (card != null) {
                        handleCard(card, true)
                    } else {
                        DialogManager.show(ErrorMessage(getString(R.string.error_card_parsing_failed), true))
                    }
                } else {
                    DialogManager.show(ErrorMessage(getString(R.string.error_card_data_not_found), true))
                }
            }
        } else {
            handleCard(existingCard, false)
        }
    }

    /**
     * Stores the card first, since setupCardUi, setupToolbar and setupOfflineBanner read it
     * through card?.let and would do nothing without it.
     */
    private fun handleCard(card: Card, loadingFromServer: Boolean) {
        this.card = card
        // Only a server-fetched card is inserted into the repository; the insertion and
        // showCardLoaded run in a launched coroutine, so they may complete after the UI setup
        // below.
        if (loadingFromServer) {
            viewModel.scope.launch {
                Logger.d("Card loaded from server. Adding to CardManager.")
                CardRepository.insertCard(card)
                showCardLoaded()
            }
        }

        val cloudApplication = card.data()
        actionsDelegate = ActionsDelegate(
                cloudApplication,
                card.getAppId(),
                card.instanceId,
                card.templateId,
                card
        )
        setupCardUi(intent)
        setLocalBroadcastManager(LocalBroadcastManager.getInstance(this))

        // The same "DetailScreen" name is shown by setupCardUi; its open action runs once per
        // handleCard call, on actionScope.
        val detailScreen = cloudApplication.findScreen("DetailScreen")
        if (detailScreen != null && detailScreen.executeActionOnOpen) {
            val action = detailScreen.openAction
            if (action != null) {
                viewModel.actionScope.launch { executeAction(action) }
            }
        }
    }


    override fun getScrollView(): View = scrollView

    /**
     * Both banners follow the new state: the offline banner is hidden when online and shown when
     * offline.
     */
    override fun onOfflineModeChanged(online: Boolean) {
        super.onOfflineModeChanged(online)
        updateOfflineBanner(online)
        // A card fetched from the server arrives asynchronously, so connectivityBanner may not exist
        // yet when the connection changes.
        connectivityBanner?.update(connectivityState())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Permission and settings results go to the delegate, which then reports to this
        // activity's listener methods.
        if (requestCode == PermissionsDelegate.REQUEST_PERMISSION || requestCode == PermissionsDelegate.REQUEST_SETTINGS) {
            permissionsDelegate.onActivityResult(requestCode)
        }
        if (requestCode == REQUEST_PICTURE) {
            // With no pending picture request the result is handed to super and the method
            // returns, so super still runs only once.
            val (request, callback) = bitmapCallback ?: return super.onActivityResult(requestCode, resultCode, data)
            // The callback is cleared before the result is checked, so a cancelled or empty pick
            // drops it for good.
            bitmapCallback = null
            val uri = data?.data
            if (resultCode == RESULT_OK && uri != null) {
                // The picture is scaled to request.maxSize off the caller, and the callback runs
                // only when scaling returns a bitmap.
                launch { ImageUtils.getScaledPhotoFromUri(this@CardDetailActivity, uri, request.maxSize)?.let(callback) }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()

        // connectivityBanner is assigned in setupCardUi, which may not have run yet while the card is
        // still loading.
        connectivityBanner?.update(connectivityState())
    }

    override fun onPause() {
        super.onPause()
        headerCallback?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        permissionsDelegate.destroy()
    }

    private fun setupCardUi(intent: Intent) {
        card?.let { card ->
            val container = findViewById<CoordinatorLayout>(R.id.main_content)
            val contentLayout = findViewById<ViewGroup>(R.id.card_detail_content)
            // Created inside the content layout, which makes it non-null from here on for onResume
            // and onOfflineModeChanged.
            connectivityBanner = ConnectivityBanner.create(contentLayout, layoutInflater)

            // Relies on the layout placing the scroll view as the second child of
            // card_detail_content; any other order makes this cast fail.
            scrollView = contentLayout.getChildAt(1) as NestedScrollView

            val appBarLayout = findViewById<ViewGroup>(R.id.appbar)
            setupOfflineBanner(appBarLayout)

            // add the header holder view
            container.addView(HeaderHolder.create(this))

            val cardUserInterface = findViewById<LinearLayout>(R.id.screen_content)
            val cardActionsContainer = findViewById<ViewGroup>(R.id.card_actions_parent)
            // Built only after the banners and header holder are in place, then told to show the
            // detail screen below.
            cardController = CardController(cardUserInterface, this, card, cardActionsContainer, this)
            setupToolbar(intent)

            cardController.showScreen("DetailScreen")
        }
    }

    /* Returns the height left for the card content between the app bar and the card actions.
     */
    override fun getContentHeight(): Int {
        // With a 1920 px screen, 168 px app bar and 63 px status bar this gives 1689; paddings of
        // 16+16 and 8+8 take 48, and 144 px of actions leave 1497. Measured heights are 0 before
        // the first layout pass.
        val screenHeight = resources.displayMetrics.heightPixels
        val contentHeight = screenHeight - findViewById<AppBarLayout>(R.id.appbar).measuredHeight -
                ScreenUtils.getStatusBarHeight(this)
        // The following views all have top and bottom padding, get their current value from them
        // and add it together to get the total padding value
        val cardUI = findViewById<LinearLayout>(R.id.screen_content)
        val cardUIHeight = cardUI.paddingTop + cardUI.paddingBottom
        // UI parent
        val cardUIParentHeight = (cardUI.parent as View?)?.let { cardUIParent ->
            cardUIParent.paddingTop + cardUIParent.paddingBottom
        } ?: 0

        // Calculate the height of all the elements using the data gathered above
        return contentHeight - (
                        cardUIHeight +
                        cardUIParentHeight
                        ) - findViewById<FrameLayout>(R.id.card_actions_parent).measuredHeight
    }

    private fun setupToolbar(intent: Intent) {
        card?.let { card ->
            val toolbar = findViewById<ScreenHeader>(R.id.toolbar)
            setSupportActionBar(toolbar)
            supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(false)
                it.setDisplayShowHomeEnabled(true)
                it.setDisplayShowTitleEnabled(false)
                it.setDisplayShowCustomEnabled(false)
            }

            // Each created header is cast to SlimSourceHeader and bound to the card, so any other
            // header type fails at this cast.
            toolbar.setOnHeaderCreated {
                (it as SlimSourceHeader).bind(card)
            }
            val cloudApplication = card.data()
            val action = cloudApplication.headerAction
            // A header action is launched on actionScope, the same scope as the open action, each
            // time the icon is tapped.
            if (action != null) {
                toolbar.setAction(action.icon,
                        View.OnClickListener { viewModel.actionScope.launch { executeAction(action) } },
                        cloudApplication.headerActionStyle)
            }

            // Rounded cards get a shaped background and a 7 dp shadow in place of the toolbar's
            // default look.
            if (card.hasRoundedHeader) {
                toolbar.background = ShapeDrawable(RoundedShape(this))
                toolbar.setShadow(ImageUtils.dpToPx(7))
            }

            // The back button stays hidden unless the launching intent asks for it.
            toolbar.setShowBackButton(
                    intent.getBooleanExtra("com.prilavik.one.CardDetailActivity.EXTRA_SHOW_BACK_BUTTON", false))
        }
    }

    private fun setupOfflineBanner(appBarLayout: ViewGroup) {
        card?.let { card ->
            if (!card.isAvailableOffline && AuthPreferences.offlineModeEnabled.value == true) {
                // Inflated without attaching and then added at index 0, so the banner sits above
                // every other child of the app bar.
                val banner = layoutInflater.inflate(R.layout.nooffline_card_banner, appBarLayout, false)
                appBarLayout.addView(banner, 0)
                val headerTextView = banner.findViewById<TextView>(R.id.tv_offlineheadertext)
                headerTextView.typeface = DateFormats.headerTypeface
                offlineBanner = banner
                // Starts from the current connectivity rather than waiting for the next change.
                updateOfflineBanner(isOnline())
            }
        }
    }

    private fun updateOfflineBanner(isOnline: Boolean) {
        // Visibility is written only when it disagrees with the state, so repeated calls with the
        // same value change nothing.
        offlineBanner?.let { banner ->
            val bannerVisible = banner.visibility == View.VISIBLE
            if (isOnline && bannerVisible) {
                banner.visibility = View.GONE
            } else if (!isOnline && !bannerVisible) {
                banner.visibility = View.VISIBLE
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        permissionsDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun finish() {
        // The delegate exists only once a card was handled, so closing during loading skips the
        // dispose.
        card?.let {
            actionsDelegate.dispose()
        }

        // When nothing lies beneath this screen in its task, MainActivity is started so that
        // closing leaves the user in the app.
        if (isTaskRoot) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        super.finish()
        // The exit slide mirrors the default entry from the right.
        overridePendingTransition(R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
    }

    override fun onBackPressed() {
        if (headerCallback?.handleBack() == true) return // the header consumed the event
        super.onBackPressed()
    }

    override suspend fun executeAction(action: Action<*>?, dataProvider: ActionDescriptor?): Boolean {
        // A missing action counts as success and touches nothing.
        if (action == null) {
            return true
        }

        val result = actionsDelegate.executeAction(this, action, dataProvider)

        // result codes reported by the executed action, read whatever isSuccess is, since 189
        // comes with a failure
        for ((key, _) in result) {
            // Each returned code is handled in turn, so a result with 0 and 189 first rebuilds the
            // UI and then marks the card opened and closes; codes other than 0, 189 and 750 are
            // ignored.
            when (key) {
                0 -> cancel()
                189 -> {
                    card?.let {
                        it.markOpened(true)
                        it.addToRecentCards()
                    }
                    finish()
                }
                750 -> finish()
            }
        }

        // The success flag is returned even when a code above has already started finishing the
        // screen.
        return result.isSuccess
    }

    override fun cancel() {
        // cardController is only assigned once a card exists, hence the null guard before
        // rebuilding the UI.
        card?.let {
            cardController.update(it.data())
        }

        // Runs even without a card, so the loaded state is shown in every case.
        showCardLoaded()
    }

    /** Lets the user pick a picture from the gallery for a field. */
    override fun requestBitmap(request: ImageRequest, callback: (Bitmap) -> Unit) {
        // Only one request is held at a time; a second call before the result arrives replaces the
        // first callback.
        bitmapCallback = request to callback
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICTURE)
    }

    companion object {
        /** The request code of the picture picker. */
        private const val REQUEST_PICTURE = 46
    }
}
