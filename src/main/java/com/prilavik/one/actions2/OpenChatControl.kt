/*
 * Defines a button that shows an OpenChatView and, when run, gives itself to the executor's send
 * method as a SendAction. Its target is the chat id read from "ChatId". Equality and hashing come
 * from ButtonAction, so two controls that differ only in chat id compare equal.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.actions.SendAction
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.optStringOrNull
import com.prilavik.one.views.ControlView
import com.prilavik.one.views.OpenChatView
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * A button that shows an OpenChatView and runs through the executor's send path. chatId takes no
 * part in equality, which comes from ButtonAction.
 */
class OpenChatControl(json: JSONObject, index: Int, parent: AppField<*>?) : ButtonAction(json, index, parent), SendAction {

    val chatId = json.optStringOrNull("ChatId")

    /**
     * Returns null when the JSON has no "ChatId"; the send path receives that null unchanged.
     */
    override fun target(): String? = chatId

    override suspend fun execute(
        context: Context,
        executor: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean {
        // The result object is not passed on, so this path cannot report through it. The
        // executor's boolean is returned as is.
        return executor.executeSendAction(context, this, descriptor)
    }

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): ControlView<AppField<*>> {
        // Passes this control, the view model and the executor to the view, and creates a new view
        // on every call.
        return OpenChatView(context, cloudApplication, this, viewModel, actionsContext = actionsContext)
    }
}
