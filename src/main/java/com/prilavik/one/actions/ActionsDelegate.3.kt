package com.prilavik.one.actions

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.core.dialogs.DialogManager
import com.prilavik.one.model.ErrorMessage
import com.prilavik.one.data.ActionDescriptor
import com.prilavik.one.data.Card
import com.prilavik.one.data.CardDefinition
import com.prilavik.one.data.CloudApplication
import com.prilavik.one.data.Screen
import com.prilavik.one.data.ViewModel
import com.prilavik.one.actions2.AbstractAction
import com.prilavik.one.actions2.Action
import com.prilavik.one.data.actions.BulkAction
import com.prilavik.one.actions2.CellItem
import com.prilavik.one.data.actions.CloseAction
import com.prilavik.one.data.actions.DownloadAction
import com.prilavik.one.actions2.EmailControl
import com.prilavik.one.data.actions.InvokeAction
import com.prilavik.one.actions2.LinkAction
import com.prilavik.one.actions2.MultiAction
import com.prilavik.one.actions2.NavigateAction
import com.prilavik.one.data.actions.OpenAppAction
import com.prilavik.one.data.actions.PickerAction
import com.prilavik.one.data.actions.RefreshAction
import com.prilavik.one.data.actions.ScannerAction
import com.prilavik.one.data.actions.SendAction
import com.prilavik.one.data.actions.SetDataAction
import com.prilavik.one.data.actions.ShareAction
import com.prilavik.one.data.store.AppMessage
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.ApiResponse
import com.prilavik.one.network.ApiTimeout
import com.prilavik.one.network.JsonResponse
import com.prilavik.one.utils.AppUtils
import com.prilavik.one.utils.CacheManager
import com.prilavik.one.utils.DateFormats
import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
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
 * Each delegate owns its own cached thread pool and progress dialog. dispose() dismisses the
 * dialog once the delegate is no longer used.
 */
class ActionsDelegate(
    val cloudApplication: CloudApplication,
    private val appId: String,
    private val cardId: String?,
    private val cardIndex: Int,
    private val card: Card? = null
) {
    /**
     * Actions run on this pool unless a caller passes another context to withProgress or
     * withoutProgress.
     */
    private val dispatcher = Executors.newCachedThreadPool().asCoroutineDispatcher()

    /**
     * -1 when the delegate has no card.
     */
    private val currentCardId: Int
        get() = card?.id ?: -1

    data class NavigateResultData(val clearStack: Boolean, val screen: Screen)

    /**
     * With this class we can return the result of an action.
     */
    class ActionResult {
        /**
         * Pairs of (order, data). Any order other than 0 may appear many times, in insertion
         * order.
         */
        private val entries: MutableList<Pair<Int, Any?>> = ArrayList()
        var isSuccess: Boolean = false

        fun reset(order: Int, data: Any? = null) {
            if (order == 0) // Order 0 replaces an earlier reset.
                entries.removeAll { it.first == 0 }

            entries.add(Pair(order, data))
        }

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
     * Lets withProgress and withoutProgress skip a main-thread hop when the dialog is already in
     * the wanted state. It is only written on the main thread.
     */
    private var progressShown = false

    private var progressDialog: ProgressDialog? = null

    /**
     * Makes concurrent first callers share one dialog rather than create two.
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

        card?.let {
            viewModel.cardIdFromCard = it.id
            viewModel.cardTypeFromCard = it.type
        }
        return viewModel
    }

    /**
     * The dialog is bound to the context of the first call. Later calls reuse it, even with
     * another context.
     */
    private suspend fun getOrCreateProgressDialog(context: Context): ProgressDialog = mutex.withLock {
        progressDialog ?: ProgressDialog(context).apply {
            setCancelable(false)
            setMessage(context.getString(R.string.processing_dialog))
            progressDialog = this
        }
    }

    private suspend fun showProgress(context: Context) {
        withContext(Dispatchers.Main) {
            // A dialog can't be shown on a finishing or destroyed activity. A context that is not
            // an Activity never shows one, so progressShown stays false.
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
                // hide() rather than dismiss(), so the same dialog can be shown again. dispose()
                // dismisses it.
                getOrCreateProgressDialog(context).hide()
                progressShown = false
            }
        }
    }

    suspend fun executeDownloadAction(
        context: Context,
        action: DownloadAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context) {


        return@withoutProgress true
    }

    suspend fun executeBulkAction(
        context: Context,
        action: BulkAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context, Dispatchers.Main) {


        return@withoutProgress true
    }

    suspend fun executeEmailAction(
        context: Context,
        action: EmailControl,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context) {

        return@withoutProgress true
    }

    suspend fun executeRefreshAction(
        context: Context,
        action: RefreshAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context) {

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

        val vm = createViewModel()
        val settings = cloudApplication.settings
        vm.arguments = action.arguments
        vm.name = action.actionName
        val name = vm.name
        // find the action of that name in the app's view model.
        if (!name.isNullOrBlank() && settings.findAction(name) != null) {
            vm.descriptor = settings
            try {
                // executeServerActions catches its own exceptions and switches to
                // Dispatchers.Default.
                return@withProgress executeServerActions(context, vm, settings, actionResult)
            } catch (ex: Exception) {
                Logger.e(ex.message, ex)
                return@withProgress false
            }
        }
        // This path never reaches the server, so the dialog opened by withProgress is closed here.
        hideProgress(context)
        val errBuilder =
            StringBuilder("*** \n MicroApp Error: ${cloudApplication.id}\n")
        errBuilder.append("Invoke Error with ViewModel:${vm.cardId}\n Error:")
        if (name.isNullOrBlank()) {
            errBuilder.append("Action Name Missing")
        } else if (settings.findAction(vm.name) == null) {
            errBuilder.append("Action \"${vm.name}\" not found in view model.")
        }
        Logger.e(errBuilder.toString())
        return@withProgress false
    }

    private suspend fun executeServerActions(
        context: Context,
        viewModel: ViewModel,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withContext(Dispatchers.Default) {
        var success = false
        try {
            // Reset first, so a flag from an earlier call doesn't carry over when this is not a
            // card.
            viewModel.isTask = false
            val isCard = cloudApplication is CardDefinition
            if (isCard) {
                viewModel.isTask =
                    (cloudApplication as CardDefinition).isTask && AuthPreferences.isEnabled.value == true && !viewModel.isTaskDone
            }
            val apiResponse = postAppMessage(context, viewModel, descriptor)
            // A null response (task queued locally, or timeout declined) leaves success false and
            // shows nothing.
            apiResponse?.let { response ->
                val error = (response as? JsonResponse)?.json?.optJSONObject("Error")
                error?.let {
                    DialogManager.show(ErrorMessage(it))
                } ?: run {
                    val body = response.body
                    if (body != null && body.isSuccessful && response is JsonResponse) {
                        success = cloudApplication.getScreen(response.json, viewModel)
                        // For cards with CardState 1 or 2 the card is refreshed, and no order-0
                        // entry is added to the result.
                        if (isCard && hasActiveCardState(response)) {
                            CardRepository.refreshCard(currentCardId, false)
                        } else {
                            resetResults(actionResult)
                        }
                    } else {
                        success = false
                        DialogManager.show(
                            context.getString(R.string.error_msg_title),
                            context.getString(
                                R.string.error_http_status_code, response.body?.code() ?: "-1"
                            ),
                            context.getString(R.string.ok_text)
                        )
                    }
                }
            }
        } catch (ex: Exception) {
            Logger.e(ex.message, ex)
            return@withContext false
        }
        success
    }

    /**
     * True only when the CardState key exists and holds 1 or 2. A missing or non-numeric value
     * gives false.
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
        // Clears per-call fields before serializing, so nothing from a previous call is sent.
        viewModel.apply {
            baseUrl = null
            serverHost = null
            completed = false
            name = null
            requestId = UUID.fromString("00000000-0000-0000-0000-000000000000")
            language = AppUtils.acceptLanguage()
            timeout = 0
        }

        // send the prepared JSON message to function app and get a response.
        val json = viewModel.toJson(descriptor)
        Logger.d("Post Function Json: $json")

        // A foreground task is stored locally instead of being posted. The cache is purged and the
        // activity finished. A storage error is only logged, and null is still returned, so the
        // caller reports no success.
        if (!PrilavikOne.isBackgrounded && viewModel.isTask) {
            json.put("IsTask", viewModel.id)
            try {
                AppMessage().store(viewModel.appId, "execute/method", json.toString())
                CacheManager.purge(viewModel.appId, true)
                withContext(Dispatchers.Main) {
                    (context as? Activity)?.finish()
                }
            } catch (ex: java.lang.Exception) {
                Logger.e("There was an error storing the card action.", ex)
            }
            return null
        }

        // On timeout the call suspends until the user answers. Yes resumes with the timeout
        // response, and No or cancel resumes with null.
        return ApiClient.send("execute/method", json).let { response ->
            if (response is ApiTimeout) {
                // Ask the user how to go on after the timeout; the answer resumes this call.
                suspendCoroutine<ApiResponse<*>?> { cont ->
                    DialogManager.show(
                        R.string.error_app_method_timeout,
                        R.string.error_app_method_timeout_message,
                        R.string.yes_text,
                        { cont.resume(response) },
                        R.string.no_text,
                        { cont.resume(null) },
                        cancelAction = { cont.resume(null) }
                    )
                }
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

        return@withoutProgress true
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

        // Actions that are not allowed are skipped, not treated as failures. An empty list returns
        // true.
        for (a in action.actions) {
            if (AppUtils.isAllowed(a, cloudApplication, descriptor)) {
                // All sub-actions write into the same actionResult, so their entries accumulate in
                // order.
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
        // With a card, only an order-750 entry without screen data is recorded, and no screen
        // lookup happens.
        if (card != null) {
            actionResult.reset(750)
            return@withoutProgress true
        }

        val screenName = action.targetScreen
        if (screenName == null) {
            Logger.e("Could not execute navigate action, as the screen name was not given.")
            return@withoutProgress false
        } else {
            val screen = cloudApplication.findScreen(screenName)
            if (screen != null) {
                // Order 750 is not replaced by later resets; several navigations add several
                // entries.
                actionResult.reset(
                    750,
                    NavigateResultData(action.isClearStack, screen)
                )
                return@withoutProgress true
            } else {
                Logger.e("Corrupted app data: Tried to navigate to screen \"$screenName\", but no screen with that name exists.")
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

        return@withoutProgress true
    }

    suspend fun executePickerAction(
        context: Context,
        action: PickerAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withoutProgress(context) {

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

    suspend fun executeSendAction(
        context: Context,
        action: SendAction,
        descriptor: ActionDescriptor
    ): Boolean = withoutProgress(context) {

        return@withoutProgress true
    }

    suspend fun executeSetDataAction(
        context: Context,
        action: SetDataAction,
        descriptor: ActionDescriptor,
        actionResult: ActionResult
    ): Boolean = withProgress(context) {
        val name = action.name
        // Only an existing value can be set. Otherwise nothing changes, but the action still
        // counts as successful.
        if (name != null && descriptor.findValue(name, true) != null) {
            val sourceName = action.sourceName
            var value: Any? = when (action.valueKind) {
                SetDataAction.ValueKind.True -> true
                SetDataAction.ValueKind.False -> false
                SetDataAction.ValueKind.IntMax -> Int.MAX_VALUE
                SetDataAction.ValueKind.IntMin -> Int.MIN_VALUE
                SetDataAction.ValueKind.IntZero -> 0
                // Range ends as ISO-8601 date-time strings without a zone.
                SetDataAction.ValueKind.DateTimeMax -> "9999-12-31T23:59:59"
                SetDataAction.ValueKind.DateTimeMin -> "0001-01-01T00:00:00"
                SetDataAction.ValueKind.DateTimeNow -> DateFormats.isoDateFormat.format(Date(System.currentTimeMillis()))
                SetDataAction.ValueKind.EmptyString -> ""
                SetDataAction.ValueKind.EmptyGuid -> UUID.fromString("00000000-0000-0000-0000-000000000000")
                // The field's value comes first, then the descriptor value of the same name.
                // Unknown kinds give null, and that null is stored.
                SetDataAction.ValueKind.Custom -> {
                    val ref = descriptor.findField(sourceName)
                    ref?.value ?: descriptor.getValue(sourceName)
                }
                else -> null
            }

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

        val text = descriptor.getValue(action.text)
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

            // The metric goes only for cards, after the chooser opens. Its response is not
            // checked.
            if (cloudApplication is CardDefinition) {
                // Send the Badging/ClientMetric to the server
                JSONObject().apply {
                    put("CardId", currentCardId)
                    put("Action", "Share")
                    ApiClient.send("badging/clientmetric", this, isTask = true)
                }
            }
        } else {
            // The block runs on the pool, and a toast has to be shown on the main thread.
            withContext(Dispatchers.Main) {
                ToastUtils.show(context, R.string.toast_no_app_for_share)
            }
            success = false
        }
        return@withoutProgress success
    }

    /**
     * Call when the owner goes away. The dialog is dismissed, not just hidden.
     */
    fun dispose() {
        dispatcher.cancelChildren()
        dispatcher.cancel()
        progressDialog?.dismiss()
    }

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
    ): ActionResult = withContext(dispatcher) {
        val settings = cloudApplication.settings
        // Result holder
        val result = ActionResult()

        // Verify that the action is allowed in the current app context.
        if (!AppUtils.isAllowed(action, cloudApplication, descriptor)) {
            // A disallowed action returns an empty result with isSuccess false.
            return@withContext result
        }

        // A nested descriptor is stored in settings under the enclosing cell's text. Nothing is
        // stored for the settings descriptor itself or for blank text.
        if (descriptor != null && descriptor != settings) {
            val cell = findEnclosingAction(action)
            if (cell != null && !cell.text.isNullOrBlank()) {
                // Store the descriptor as value under the cell's text
                settings.setValue(cell.text, descriptor)
            }
        }

        // Execute current action
        val success = action.execute(context, this@ActionsDelegate, descriptor ?: settings, result)
        result.isSuccess = success

        withContext(Dispatchers.Main) {
            // A failed task card in the foreground with auth enabled adds an order-189 entry.
            if (!success &&
                !PrilavikOne.isBackgrounded &&
                AuthPreferences.isEnabled.value == true &&
                cloudApplication is CardDefinition &&
                (cloudApplication as CardDefinition).isTask
            ) {
                result.reset(189)
            }
        }
        // Runs after every allowed action, so no dialog stays up whatever the outcome.
        hideProgress(context)
        result
    }

    /**
     * Returns the nearest CellItem ancestor, never the action itself, or null when none exists.
     */
    private fun findEnclosingAction(action: AbstractAction<*>): CellItem? {
        val parent = action.parent
        return parent?.run {
            this as? CellItem ?: findEnclosingAction(parent)
        }
    }

    private suspend fun <T> withProgress(
        context: Context,
        coroutineContext: CoroutineContext = dispatcher,
        block: suspend CoroutineScope.() -> T
    ): T {
        // The dialog is toggled before the block switches to coroutineContext, so it shows while
        // the block runs.
        if (!progressShown) {
            showProgress(context)
        }
        return withContext(coroutineContext) {
            block()
        }
    }

    private suspend fun <T> withoutProgress(
        context: Context,
        coroutineContext: CoroutineContext = dispatcher,
        block: suspend CoroutineScope.() -> T
    ): T {
        // Hides a dialog left from an earlier action, so quick or UI-driven actions run without
        // it.
        if (progressShown) {
            hideProgress(context)
        }
        return withContext(coroutineContext) {
            block()
        }
    }
}
