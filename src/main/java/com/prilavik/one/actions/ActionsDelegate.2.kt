package com.prilavik.one.actions

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.R
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.AppMessage
import com.prilavik.one.model.actions.OpenChatAction
import com.prilavik.one.model.actions.PhoneAction
import com.prilavik.one.network.ApiResponse
import com.prilavik.one.utils.ToastUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns resolved actions into UI effects: opening a chat, dialing, and completing suspended
 * callers with an ApiResponse.
 */
class ActionsDelegate {

    /**
     * Resumes the suspended caller with the response captured at construction. A continuation may
     * be resumed only once, so invoking this twice throws.
     */
    private class CompleteWithResultA(
        private val continuation: Continuation<ApiResponse>,
        private val actionsDelegate: ActionsDelegate,
        private val context: Context,
        private val appMessage: AppMessage,
        private val descriptor: ActionDescriptor,
        private val response: ApiResponse
    ) : () -> Unit {
        override fun invoke() {
            completeWithResult()
        }
        fun completeWithResult() {
            continuation.resume(response)
        }
    }

    private suspend fun executeOpenChatAction(
        descriptor: ActionDescriptor,
        action: OpenChatAction,
        context: Context
    ): Boolean {
        // Continues only when the stored flag is exactly true; false or null returns false without
        // any UI.
        val isUserSignedOut = AuthPreferences.userSignedOut().get()
        if (isUserSignedOut != true) {
            return false
        }
        // A missing target or one that does not parse as a Long shows the not-found dialog instead
        // of launching.
        val channelId = descriptor.resolve(action.target())?.toLongOrNull()
        if (channelId == null) {
            // Dialogs must be built and shown on the main thread, whatever dispatcher the caller
            // suspends on.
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
        // If ConversationActivity is already in the task, the activities above it are cleared.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.action = "com.prilavik.one.CHAT_NOTIFICATION_RECEIVED"
        intent.putExtra("com.prilavik.one.EXTRA_CHANNEL_ID", channelId)
        context.startActivity(intent)
        return true

    }

    private class PostAppMessageAction(
        private val continuation: Continuation<ApiResponse>,
        private val actionsDelegate: ActionsDelegate,
        private val context: Context,
        private val appMessage: AppMessage,
        private val descriptor: ActionDescriptor,
        private val response: ApiResponse
    ) : () -> Unit {
        override fun invoke() {
            launchAppMessage()
        }

        fun launchAppMessage() {
            // Runs in GlobalScope, so the post outlives any screen lifecycle; the caller stays
            // suspended until postAppMessage returns.
            GlobalScope.launch {
                continuation.resume(actionsDelegate.postAppMessage(context, appMessage, descriptor))
            }
        }
    }
    private class CompleteWithResultB(
        private val continuation: Continuation<ApiResponse>,
        private val actionsDelegate: ActionsDelegate,
        private val context: Context,
        private val appMessage: AppMessage,
        private val descriptor: ActionDescriptor,
        private val response: ApiResponse
    ) : () -> Unit {
        override fun invoke() {
            completeWithResult()
        }
        fun completeWithResult() {
            continuation.resume(response)
        }
    }

    private suspend fun executePhoneAction(
        descriptor: ActionDescriptor,
        action: PhoneAction,
        context: Context
    ): Boolean {
        // Open phone app
        val number = descriptor.resolve(action.target())
        val dialNumber = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
        // Without this check, startActivity would throw ActivityNotFoundException on devices with
        // no dialer.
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

    private fun showOfflineToast(context: Context) {
        ToastUtils.show(context, R.string.toast_offline_action_stored)
    }
}
