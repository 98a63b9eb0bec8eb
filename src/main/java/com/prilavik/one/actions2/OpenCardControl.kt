package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.model.actions.OpenCardAction
import com.prilavik.one.utils.optStringOrNull
import com.prilavik.one.views.ControlView
import com.prilavik.one.views.OpenCardView
import com.prilavik.one.views.WebControlView
import org.json.JSONObject

/**
 * A button that shows an OpenCardView and opens its card through the executor, on the screen
 * that targetScreen numbers. cardId and targetScreen take no part in equality, which comes from
 * ButtonAction.
 */
class OpenCardControl(json: JSONObject, index: Int, parent: AppField<*>?) : ButtonAction(json, index, parent), OpenCardAction {

    override val cardId = json.optStringOrNull("CardId")
    val targetScreen = json.optStringOrNull("TargetScreen")
    override val cardType: String?
        get() = targetScreen

    override suspend fun execute(
        context: Context,
        executor: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean {
        return executor.executeOpenCardAction(descriptor, this, context)
    }

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): ControlView<AppField<*>> {
        // container is not handed to the view. Only the context, application, this control, the
        // descriptor and actionsContext are passed.
        return OpenCardView(context, cloudApplication, this, viewModel, actionsContext = actionsContext)
    }
}
