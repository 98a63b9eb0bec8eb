/*
 * Runs the actions of one cloud application or card on the delegate's own thread pool, under a job
 * that dispose() can cancel. executeAction is the entry point. It checks that the action is
 * allowed, stores a separate descriptor under the text of its enclosing cell, and lets the action
 * call back into its matching execute method. It then sets isSuccess, may add a code-189 entry and
 * hides the progress dialog. Most execute methods go through withProgress or withoutProgress,
 * which show or hide the one dialog tracked by progressShown. Invoke actions build a ViewModel,
 * send it through postAppMessage and apply the JSON response to the application.
 */
package com.prilavik.one.actions

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.common.dialogs.DialogManager
import com.prilavik.one.model.ErrorMessage
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.AppMessage
import com.prilavik.one.model.Card
import com.prilavik.one.data.CardDefinition
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.model.Screen
import com.prilavik.one.data.ViewModel
import com.prilavik.one.actions2.Action
import com.prilavik.one.actions2.AppField
import com.prilavik.one.data.actions.BulkAction
import com.prilavik.one.actions2.CellItem
import com.prilavik.one.data.actions.CloseAction
import com.prilavik.one.data.actions.DownloadAction
import com.prilavik.one.actions2.EmailControl
import com.prilavik.one.actions2.InvokeAction
import com.prilavik.one.actions2.LinkAction
import com.prilavik.one.actions2.MultiAction
import com.prilavik.one.actions2.NavigateAction
import com.prilavik.one.data.actions.OpenAppAction
import com.prilavik.one.data.actions.PickerAction
import com.prilavik.one.data.actions.RefreshAction
import com.prilavik.one.data.actions.ScannerAction
import com.prilavik.one.data.actions.SendAction
import com.prilavik.one.actions2.SetDataAction
import com.prilavik.one.actions2.ShareAction
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.helpers.launch
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import com.prilavik.one.model.actions.OpenCardAction
import com.prilavik.one.model.actions.OpenChatAction
import com.prilavik.one.model.actions.PhoneAction
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.ApiResponse
import com.prilavik.one.network.ApiTimeout
import com.prilavik.one.network.JsonResponse
import com.prilavik.one.utils.AppUtils
import com.prilavik.one.utils.CacheManager
import com.prilavik.one.utils.CardScreen
import com.prilavik.one.utils.DateFormats
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Runs the actions of one app or card: the UI effects (opening a card, an app, a chat, a link,
 * e-mail, dialing) and the server calls (invoke), and reports result codes in an [ActionResult].
 * Each execute method returns true when its action was carried out, and false when it could not
 * be.
 *
 * Each delegate owns its own cached thread pool and progress dialog. dispose() stops running
 * actions, closes the pool and dismisses the dialog once the delegate is no longer used.
 */
class ActionsDelegate(
    val cloudApplication: CloudApplication,
    private val appId: String,
    private val cardId: String?,
    private val cardIndex: Int,
    private val card: Card? = null
) {
    /**
     * A cached pool creates threads on demand and reuses idle ones. It is the default context of
     * withProgress and withoutProgress and the base of executeAction. dispose() closes it, so the
     * delegate must not run actions after that.
     */
    private val dispatcher = Executors.newCachedThreadPool().asCoroutineDispatcher()

    /**
     * Every action runs under this job, so dispose() can cancel the actions still running.
     */
    private val job = SupervisorJob()

    /**
     * Id of the card given to the constructor, or -1 when there is none. It is used for the card
     * refresh after an invoke and for the share metric.
     */
    private val currentCardId: Int
        get() = card?.id ?: -1

    /**
     * Data carried by a code-750 entry from executeNavigateAction: the action's clearStack flag
     * and the screen found by name.
     */
    data class NavigateResultData(val clearStack: Boolean, val screen: Screen)

    /**
     * With this class we can return the result of an action.
     */
    class ActionResult {
        /**
         * Pairs of (code, data). Any code other than 0 may appear many times, in insertion
         * order.
         */
        private val entries: MutableList<Pair<Int, Any?>> = ArrayList()
        /**
         * Set by executeAction from the value the action's execute returned. It stays false when
         * the action was not allowed and never ran.
         */
        var isSuccess: Boolean = false

        /**
         * Always appends a new entry. Example: reset(0), reset(750), reset(0) leaves [(750, null),
         * (0, null)], because the second 0 removes the first before it is added.
         */
        fun reset(code: Int, data: Any? = null) {
            if (code == 0) // Code 0 replaces an earlier reset.
                entries.removeAll { it.first == 0 }

            entries.add(Pair(code, data))
        }

        /**
         * As an operator, this lets callers write for ((code, data) in result) over the entries in
         * insertion order.
         */
        operator fun iterator(): Iterator<Pair<Int, Any?>> {
            // Index based, so entries added while iterating are still visited.
            return object : Iterator<Pair<Int, Any?>> {
                private var index = 0

                override fun hasNext(): Boolean = index < entries.size

                override fun next(): Pair<Int, Any?> = entries[index++]
            }
        }
    }

    /**
     * Set only when the context is a live Activity. withProgress and withoutProgress read it so
     * they show or hide only when the state changes.
     */
    private var progressShown = false

    /**
     * Created lazily by getOrCreateProgressDialog on the first show or hide. It is then reused, so
     * it stays bound to the first context passed in.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Guards the lazy creation of progressDialog.
     */
    private val mutex = Mutex()

    /**
     * Creates the view model for this app and card.
     */
    private fun createViewModel(): ViewModel {
        val viewModel = ViewModel()
        viewModel.appId = appId
        viewModel.cardId = cardId
        viewModel.cardIndex = cardIndex

        viewModel.cloudApplicationId = cloudApplication.appInfo.id

        // Without a card, the card fields keep whatever ViewModel sets by default.
        card?.let {
            viewModel.cardIdFromCard = it.id
            viewModel.cardTypeFromCard = it.type
        }
        return viewModel
    }

    /**
     * Returns this delegate's single dialog, creating it under the mutex so that two coroutines
     * cannot each create one. The dialog is not cancelable, so the user cannot close it while an
     * action runs.
     */
    private suspend fun getOrCreateProgressDialog(context: Context): ProgressDialog = mutex.withLock {
        progressDialog ?: ProgressDialog(context).apply {
            setCancelable(false)
            setMessage(context.getString(R.string.processing_dialog))
            progressDialog = this
        }
    }

    private suspend fun showProgress(context: Context) {
        // Dialogs are touched only on the main thread and only for an Activity that is neither
        // finishing nor destroyed. For any other context nothing is shown and progressShown is
        // left unchanged.
        withContext(Dispatchers.Main) {
            if (context is Activity &&
                !context.isFinishing &&
                !context.isDestroyed
            ) {
                getOrCreateProgressDialog(context).show()
                progressShown = true
            }
        }
    }

    private suspend fun hideProgress(context: Context) {
        withContext(Dispatchers.Main) {
            if (context is Activity &&
                !context.isFinishing &&
                !context.isDestroyed
            ) {
                // hide() keeps the dialog for reuse, while dispose() dismisses it.
                getOrCreateProgressDialog(context).hide()
                progressShown = false
            }
        }
    }

    /**
     * Downloads the micro-app of the action, that is, opens it in MicroAppActivity, which loads
     * it.
     */
    suspend fun executeDownloadAction(
        context: Context,
        action: DownloadAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context) {

        // Passes the action to the private executeOpenAppAction, so a download starts
        // MicroAppActivity the same way an open-app action does and always returns true.
        return@withoutProgress executeOpenAppAction(context, action)
    }

    /**
     * Shows the action's message in a dialog.
     */
    suspend fun executeBulkAction(
        context: Context,
        action: BulkAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context, Dispatchers.Main) {

        // Runs on Dispatchers.Main because it builds a dialog. show() does not wait for the user,
        // so true is returned at once.
        AlertDialog.Builder(context)
            .setTitle(R.string.text_info)
            .setMessage(descriptor.resolve(action.message))
            .setPositiveButton(R.string.ok_text) { dialog, _ -> dialog.dismiss() }
            .show()
        return@withoutProgress true
    }

    suspend fun executeEmailAction(
        context: Context,
        action: EmailControl,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context) {

        // The argument order (context, descriptor, control) selects the private overload below.
        return@withoutProgress executeEmailAction(context, descriptor, action)
    }

    private suspend fun executeEmailAction( context: Context, descriptor: ActionDescriptor, control: EmailControl ) : Boolean {

        // to, subject and body are each resolved through the descriptor.
        val to = descriptor.resolve( control.to )
        val subject = descriptor.resolve( control.subject )
        val body = descriptor.resolve( control.body )

        // Subject and body are always encoded into the link. The recipient is added only when it
        // resolved to a non-null value. Example: subject "Hi there" gives
        // mailto:?subject=Hi%20there&body=….
        var urlString = "mailto:?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}"
        if (to != null) {
            urlString += "&to=${Uri.encode(to)}"
        }

        val emailIntent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(urlString) }
        // resolveActivity checks that some app can open the mailto link before starting it.
        // Otherwise a toast is shown on the main thread and false is returned.
        if (emailIntent.resolveActivity(context.packageManager) != null)
        {
            context.startActivity(emailIntent)
            return true
        }
        else
        {
            withContext( Dispatchers.Main ) {
                ToastUtils.show(context, R.string.toast_no_app_for_email)
            }
            return false
        }
    }

    suspend fun executeGoBackAction( result: ActionResult) : Boolean {
        // Only records code 658 and always reports success; nothing else happens here.
        result.reset( 658 )
        return true
    }

    suspend fun executeGoToDetailAction( result: ActionResult ) : Boolean {
        // Only records code 750 and always reports success.
        result.reset( 750 )
        return true
    }

    suspend fun executeRefreshAction(
        context: Context,
        action: RefreshAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context) {

        // Refresh and close both record only a code-0 entry, which reset keeps unique within the
        // result.
        actionResult.reset(0)
        return@withoutProgress true
    }

    suspend fun executeCloseAction(
        context: Context,
        action: CloseAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context) {

        actionResult.reset(0)
        return@withoutProgress true
    }

    /**
     * Executes an invoke action on the server.
     * @return true when the server handled the action with success.
     */
    suspend fun executeInvokeAction(
        context: Context,
        action: InvokeAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withProgress(context) {

        // A fresh ViewModel for each call carries the action's name and arguments to the server.
        val vm = createViewModel()
        val settings = cloudApplication.settings
        vm.arguments = action.arguments
        vm.name = action.actionName
        val name = vm.name
        // find the action of that name in the app's view model.
        if (!name.isNullOrBlank() && settings.findAction(name) != null) {
            // The app settings become the view model's descriptor, not the descriptor passed in,
            // and they also serialize the message.
            vm.descriptor = settings
            try {
                // An exception from the server call is logged and reported as a failure. The
                // dialog is then left for executeAction's final hideProgress to close.
                return@withProgress executeServerActions(context, vm, settings, actionResult)
            } catch (ex: Exception) {
                Logger.error(ex.message, ex)
                return@withProgress false
            }
        }
        // Reached when the name is blank or not found in the settings. The dialog is hidden here
        // before the error is logged.
        hideProgress(context)
        // Example log for a missing name: "*** MicroApp Error: <id> Invoke Error with
        // ViewModel:<cardId> Error:Action Name Missing".
        val errBuilder =
            StringBuilder("*** \n MicroApp Error: ${cloudApplication.id}\n")
        errBuilder.append("Invoke Error with ViewModel:${vm.cardId}\n Error:")
        if (name.isNullOrBlank()) {
            errBuilder.append("Action Name Missing")
        } else if (settings.findAction(vm.name) == null) {
            errBuilder.append("Action \"${vm.name}\" not found in view model.")
        }
        Logger.error(errBuilder.toString())
        return@withProgress false
    }

    private suspend fun executeServerActions(
        context: Context,
        viewModel: ViewModel,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withContext(Dispatchers.Default) {
        // Runs on Dispatchers.Default. success stays false unless applyResponse returns true.
        var success = false
        try {
            viewModel.isTask = false
            val isCard = cloudApplication is CardDefinition
            // Only a CardDefinition can be a task, and only while auth is enabled and the view
            // model is not yet done. A task makes postAppMessage store the message in the
            // foreground instead of sending it.
            if (isCard) {
                viewModel.isTask =
                    (cloudApplication as CardDefinition).isTask && AuthPreferences.isEnabled.value == true && !viewModel.isTaskDone
            }
            // A null response, from a stored task or a declined retry, skips all handling, so the
            // result is false.
            val apiResponse = postAppMessage(context, viewModel, descriptor)
            apiResponse?.let { response ->
                val error = (response as? JsonResponse)?.json?.optJSONObject("Error")
                // An Error object in the JSON is shown as an ErrorMessage and takes precedence
                // over the HTTP status. In that case success stays false.
                error?.let {
                    DialogManager.show(ErrorMessage(it))
                } ?: run {
                    val body = response.response()
                    // Only a successful HTTP response whose body is JSON is applied to the
                    // application.
                    if (body != null && body.isSuccessful && response is JsonResponse) {
                        success = cloudApplication.applyResponse(response.json, viewModel)
                        // For cards with CardState 1 or 2 the card is refreshed, and no code-0
                        // entry is added to the result.
                        if (isCard && hasActiveCardState(response)) {
                            CardRepository.refreshCard(currentCardId, false)
                        } else {
                            resetResults(actionResult)
                        }
                    } else {
                        // Otherwise an error dialog shows the HTTP status code, or -1 when there
                        // is no raw response.
                        success = false
                        DialogManager.show(
                            context.getString(R.string.error_msg_title),
                            context.getString(
                                R.string.error_http_status_code, response.response()?.code() ?: "-1"
                            ),
                            context.getString(R.string.ok_text)
                        )
                    }
                }
            }
        } catch (ex: Exception) {
            // Any exception, including one from showing a dialog, ends in false.
            Logger.error(ex.message, ex)
            return@withContext false
        }
        success
    }

    /**
     * True only when CardState is present and equals 1 or 2. A missing key gives false, and so
     * does a non-integer value, which optInt turns into -1, or another number such as 3.
     */
    private fun hasActiveCardState(response: JsonResponse): Boolean =
        response.json.has("CardState").let {
            if (it) {
                when (response.json.optInt("CardState", -1)) {
                    1, 2 -> true
                    else -> false
                }
            } else false
        }

    private suspend fun postAppMessage(
        context: Context,
        viewModel: ViewModel,
        descriptor: ActionDescriptor
    ): ApiResponse<*>? {
        // Clears per-call fields before serializing, so nothing from a previous call is sent. The
        // method name stays: the server needs it.
        viewModel.apply {
            baseUrl = null
            serverHost = null
            completed = false
            requestId = UUID.fromString("00000000-0000-0000-0000-000000000000")
            language = LanguageProvider.get()
            timeout = 0
        }

        // send the prepared JSON message to function app and get a response.
        val json = viewModel.toJson(descriptor)
        Logger.d("Post Function Json: $json")

        // A foreground task is stored locally instead of being posted, and the offline toast says
        // so. The cache is purged and the activity finished. A storage error is only logged, and
        // null is still returned, so the caller reports no success.
        if (!PrilavikOne.isBackgrounded && viewModel.isTask) {
            // In the stored message, IsTask holds the view model's id.
            json.put("IsTask", viewModel.id)
            try {
                AppMessage().store(viewModel.appId, "execute/method", json.toString())
                CacheManager.purge(viewModel.appId, true)
                withContext(Dispatchers.Main) {
                    showOfflineToast(context)
                    (context as? Activity)?.finish()
                }
            } catch (ex: java.lang.Exception) {
                Logger.error("There was an error storing the card action.", ex)
            }
            return null
        }

        // On timeout the call suspends until the user answers. Yes posts the message again, and
        // No or cancel resumes with null.
        return ApiClient.send("execute/method", json).let { response ->
            if (response is ApiTimeout) {
                // Ask the user whether to retry after the timeout; the answer resumes this call.
                val retry = suspendCoroutine<Boolean> { cont ->
                    DialogManager.showError(
                        R.string.error_app_method_timeout,
                        R.string.error_app_method_timeout_message,
                        R.string.yes_text,
                        { cont.resume(true) },
                        R.string.no_text,
                        { cont.resume(false) },
                        cancelAction = { cont.resume(false) }
                    )
                }
                // Each Yes calls this method again with the same view model, clearing the per-call
                // fields once more. Retries repeat for as long as the user keeps answering Yes.
                if (retry) postAppMessage(context, viewModel, descriptor) else null
            } else {
                response
            }
        }

    }

    /**
     * Executes a link action
     */
    suspend fun executeLinkAction(
        context: Context,
        action: LinkAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context, Dispatchers.Main) {

        // Runs on Dispatchers.Main, where context.launch is called.
        return@withoutProgress executeLinkAction(descriptor, action, context)
    }

    private suspend fun executeLinkAction( descriptor: ActionDescriptor, link: LinkAction, context: Context) : Boolean {
        val url = descriptor.resolve( link.url )
        if (url != null)
        {
            // The resolved URL is passed through LanguageProvider.applyLanguage together with the
            // action's proxied flag. Only a non-blank result is opened.
            val finalUrl = LanguageProvider.applyLanguage(url, link.proxied)
            if (finalUrl.isNotBlank())
            {
                // Only an Activity can launch the link, and the result is whatever launch reports.
                // A null URL, a blank result or a context that is not an Activity all give false.
                return if (context is Activity) {
                    context.launch(Uri.parse(finalUrl))
                } else {
                    false
                }
            }
        }
        return false
    }

    /**
     * Runs the allowed actions in sequence and stops at the first one that fails.
     */
    suspend fun executeMultiAction(
        context: Context,
        action: MultiAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context) {

        // Actions that are not allowed in this context are skipped and do not count as failures.
        // Each allowed action gets the same descriptor and result, so their entries add up.
        // Example: [allowed and succeeds, not allowed, allowed and fails] runs the first and
        // third, then returns false.
        for (a in action.actions) {
            if (AppUtils.isAllowed(a, cloudApplication, descriptor)) {
                if (!a.execute(context, this@ActionsDelegate, descriptor, actionResult))
                    return@withoutProgress false
            }
        }
        return@withoutProgress true
    }

    /**
     * Executes a navigation action
     * @return true when the target screen was found and added to the action result.
     */
    suspend fun executeNavigateAction(
        context: Context,
        action: NavigateAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context) {
        // With a card, only a code-750 entry without screen data is recorded, and no screen
        // lookup happens.
        if (card != null) {
            actionResult.reset(750)
            return@withoutProgress true
        }

        // A null target is logged and fails. A name that findScreen cannot resolve is logged as
        // corrupted data and also fails.
        val screenName = action.targetScreen
        if (screenName == null) {
            Logger.error("Could not execute navigate action, as the screen name was not given.")
            return@withoutProgress false
        } else {
            val screen = cloudApplication.findScreen(screenName)
            if (screen != null) {
                // The screen and the clearStack flag travel as the entry's data.
                actionResult.reset(
                    750,
                    NavigateResultData(action.clearStack, screen)
                )
                return@withoutProgress true
            } else {
                Logger.error("Corrupted app data: Tried to navigate to screen \"$screenName\", but no screen with that name exists.")
                return@withoutProgress false
            }
        }
    }

    suspend fun executeOpenAppAction(
        context: Context,
        action: OpenAppAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context) {

        return@withoutProgress executeOpenAppAction(context, action)
    }

    private suspend fun executeOpenAppAction(context: Context, action: OpenAppAction) : Boolean {
        val intent = Intent(context, MicroAppActivity::class.java )
        intent.putExtra(MicroAppActivity.EXTRA_APP_ID, action.appId)
        intent.putExtra(MicroAppActivity.EXTRA_APP_VERSION, action.version)
        // A null categoryId becomes -1 in the extras.
        val categoryId = action.categoryId?.toInt() ?: -1
        intent.putExtra(MicroAppActivity.EXTRA_CATEGORY_APP_ID, categoryId )
        context.startActivity(intent)

        // Always returns true once the activity has been started.
        return true
    }

    suspend fun executeOpenCardAction(
        descriptor: ActionDescriptor,
        action: OpenCardAction,
        context: Context
    ): Boolean
    {
        // The card id comes from the descriptor and must parse as an Int. Anything else, for
        // example "abc" or null, shows the not-available toast and returns false.
        val cardId = descriptor.resolve( action.cardId )?.toIntOrNull()
        // A null cardType becomes 0 before it is passed to CardScreen.fromId.
        val cardType = CardScreen.fromId( action.cardType?.toInt() ?: 0 )

        if (cardId == null)
        {
            withContext(Dispatchers.Main) {
                ToastUtils.show(context, R.string.toast_card_not_available_anymore)
            }
            return false
        }

        // Only the details screen opens CardDetailActivity; every other card screen opens
        // PushActivity.
        val activityToOpen = when (cardType  ) {
            CardScreen.DetailsScreen -> CardDetailActivity::class.java
            else -> PushActivity::class.java
        }

        val intent = Intent(context, activityToOpen)

        // a random action keeps each intent distinct
        intent.action = cardId.toString() + Math.random()

        // The extras use literal keys, and the card definition id comes from the descriptor rather
        // than from the action.
        intent.putExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID", descriptor.cardDefinitionId)
        intent.putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", cardId )
        context.startActivity(intent)

        return true
    }

    private suspend fun executeOpenChatAction(
        descriptor: ActionDescriptor,
        action: OpenChatAction,
        context: Context
    ): Boolean {
        val isUserSignedOut = AuthPreferences.userSignedOut().get()
        // The stored flag must be exactly true to continue. false or null ends the method with
        // false.
        if (isUserSignedOut != true) {
            return false
        }
        // The channel id must parse as a Long. Otherwise an info dialog is shown on the main
        // thread and false is returned.
        val channelId = descriptor.resolve(action.target())?.toLongOrNull()
        if (channelId == null) {
            withContext(Dispatchers.Main) {
                AlertDialog.Builder(context)
                    .setTitle(R.string.text_info)
                    .setMessage(R.string.chat_conversation_not_found)
                    .setPositiveButton(R.string.ok_text) { dialog, _ -> dialog.dismiss() }
                    .show()
            }
            return false
        }
        val intent = Intent(context, ConversationActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing ConversationActivity in
        // the task instead of stacking another one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.action = "com.prilavik.one.CHAT_NOTIFICATION_RECEIVED"
        intent.putExtra(ConversationActivity.EXTRA_CHANNEL_ID, channelId)
        context.startActivity(intent)
        return true

    }

    suspend fun executePhoneAction(
        descriptor: ActionDescriptor,
        action: PhoneAction,
        context: Context
    ): Boolean {
        // Open phone app
        val number = descriptor.resolve(action.target())
        // The resolved target is placed in a tel: URI as it is. ACTION_DIAL opens the dialer with
        // the number and does not place the call itself.
        val dialNumber = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
        if (dialNumber.resolveActivity(context.packageManager) != null) {
            context.startActivity(dialNumber)
            return true
        } else {
            withContext(Dispatchers.Main) {
                ToastUtils.show(context, R.string.toast_no_app_for_phone_call)
            }
            return false
        }
    }

    /**
     * Called by postAppMessage after a task has been stored locally.
     */
    private fun showOfflineToast(context: Context) {
        ToastUtils.show(context, R.string.toast_offline_action_stored)
    }

    suspend fun executePickerAction(
        context: Context,
        action: PickerAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context) {

        // Picker and scanner actions only hide any open progress dialog and report success.
        return@withoutProgress true
    }

    suspend fun executeScannerAction(
        context: Context,
        action: ScannerAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context) {

        return@withoutProgress true
    }

    /**
     * Opens the chat conversation that the action targets.
     */
    suspend fun executeSendAction(
        context: Context,
        action: SendAction,
        descriptor: ActionDescriptor
    ): Boolean = withoutProgress(context) {

        // A send action goes to the chat opener, so it uses the same sign-in flag check and
        // channel id parsing.
        return@withoutProgress executeOpenChatAction(descriptor, action, context)
    }

    suspend fun executeSetDataAction(
        context: Context,
        action: SetDataAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withProgress(context) {
        val name = action.name
        // Only a name that already has a value in the descriptor (findValue with true) is set.
        // Otherwise nothing changes, yet true is still returned.
        if (name != null && descriptor.findValue(name, true) != null) {
            val sourceName = action.sourceName
            // Fixed kinds map to constants, and the date bounds are ISO-style strings. Now is
            // formatted with DateFormats.isoDateFormat. Custom copies the value of the source
            // field, or the descriptor's value under that name when no field matches.
            var value: Any? = when (action.valueKind) {
                SetDataAction.ValueKind.True -> true
                SetDataAction.ValueKind.False -> false
                SetDataAction.ValueKind.IntMax -> Int.MAX_VALUE
                SetDataAction.ValueKind.IntMin -> Int.MIN_VALUE
                SetDataAction.ValueKind.IntZero -> 0
                SetDataAction.ValueKind.DateTimeMax -> "9999-12-31T23:59:59"
                SetDataAction.ValueKind.DateTimeMin -> "0001-01-01T00:00:00"
                SetDataAction.ValueKind.DateTimeNow -> DateFormats.isoDateFormat.format(Date(System.currentTimeMillis()))
                SetDataAction.ValueKind.EmptyString -> ""
                SetDataAction.ValueKind.EmptyGuid -> UUID.fromString("00000000-0000-0000-0000-000000000000")
                SetDataAction.ValueKind.Custom -> {
                    descriptor.findField(sourceName)?.value ?: descriptor.getValue(sourceName)
                }
                else -> null
            }

            // A null value, from an unmatched kind or a missing source, is written as well, and
            // then a code-0 entry is recorded.
            descriptor.setValue(name, value)
            resetResults(actionResult)
        }
        return@withProgress true
    }

    suspend fun executeShareAction(
        context: Context,
        action: ShareAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context) {

        var success = true

        // The shared text is the descriptor's value for action.text, or null when there is none.
        val text = descriptor.getValue(action.text)?.toString()
        val shareIntent = Intent().apply {
            this.action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }
        // Verify that the intent will resolve to an activity
        if (shareIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(
                Intent.createChooser(
                    shareIntent,
                    context.getString(R.string.action_share_via)
                )
            )

            // For cards, a share metric carrying the card id (or -1 without a card) is sent as a
            // task. Its response is not checked and does not affect success.
            if (cloudApplication is CardDefinition) {
                // Send the Badging/ClientMetric to the server
                JSONObject().apply {
                    put("CardId", currentCardId)
                    put("Action", "Share")
                    ApiClient.send("badging/clientmetric", this, isTask = true)
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                ToastUtils.show(context, R.string.toast_no_app_for_share)
            }
            success = false
        }
        return@withoutProgress success
    }

    /**
     * Call when the owner goes away. Running actions are cancelled, the pool is closed and the
     * dialog is dismissed, not just hidden.
     */
    fun dispose() {
        // Cancels running actions before the pool is closed. dismiss() then releases the dialog,
        // which hideProgress would only have hidden.
        job.cancel()
        dispatcher.close()
        progressDialog?.dismiss()
    }

    /**
     * Used by invoke and set-data. It records a code-0 entry, replacing any earlier one.
     */
    private fun resetResults(actionResult: ActionResult) {
        actionResult.reset(0)
    }

    /**
     * Executes the given action and collects its results.
     */
    suspend fun executeAction(
        context: Context,
        action: Action<*>,
        descriptor: ActionDescriptor?
    ): ActionResult = withContext(dispatcher + job) {
        val settings = cloudApplication.settings
        // Result holder
        val result = ActionResult()

        // Verify that the action is allowed in the current app context.
        if (!AppUtils.isAllowed(action, cloudApplication, descriptor)) {
            return@withContext result
        }

        // When a descriptor other than the settings is given, it is stored in the settings under
        // the text of the nearest enclosing CellItem, if that text is not blank.
        if (descriptor != null && descriptor != settings) {
            val cell = findEnclosingCell(action)
            if (cell != null && !cell.text.isNullOrBlank()) {
                // Store the descriptor as value under the cell's text
                settings.setValue(cell.text, descriptor)
            }
        }

        // Execute current action
        val success = action.execute(context, this@ActionsDelegate, descriptor ?: settings, result)
        result.isSuccess = success

        // The checks run on the main thread, and only a failure can add code 189, so a successful
        // action never carries it.
        withContext(Dispatchers.Main) {
            // A failed task card in the foreground with auth enabled adds a code-189 entry.
            if (!success &&
                !PrilavikOne.isBackgrounded &&
                AuthPreferences.isEnabled.value == true &&
                cloudApplication is CardDefinition &&
                cloudApplication.isTask
            ) {
                result.reset(189)
            }
        }
        // The dialog is hidden whether or not the action showed it, so an action run through
        // withProgress does not leave it open.
        hideProgress(context)
        result
    }

    /**
     * Walks the parent links upward and returns the first CellItem. The action itself is never
     * checked, and null is returned when the chain ends without a cell.
     */
    private fun findEnclosingCell(action: AppField<*>): CellItem? {
        val parent = action.parent
        return parent?.run {
            this as? CellItem ?: findEnclosingCell(parent)
        }
    }

    /**
     * Shows the dialog only when it is not already shown, then runs the block on coroutineContext,
     * which is the pool by default. Hiding is left to the caller, normally executeAction.
     */
    private suspend fun <T> withProgress(
        context: Context,
        coroutineContext: CoroutineContext = dispatcher,
        block: suspend CoroutineScope.() -> T
    ): T {
        if (!progressShown) {
            showProgress(context)
        }
        return withContext(coroutineContext) {
            block()
        }
    }

    /**
     * Hides a dialog left over from an earlier action before running the block, so UI steps such
     * as links, dialogs and activity starts are not covered by it.
     */
    private suspend fun <T> withoutProgress(
        context: Context,
        coroutineContext: CoroutineContext = dispatcher,
        block: suspend CoroutineScope.() -> T
    ): T {
        if (progressShown) {
            hideProgress(context)
        }
        return withContext(coroutineContext) {
            block()
        }
    }
}
