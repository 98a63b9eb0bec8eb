/*
 * Shows a yes/no dialog with the resolved confirmMessage and runs the inherited invoke only after
 * a yes. The dialog is built and shown on the main dispatcher while the calling coroutine waits
 * suspended until a listener resumes it. The answer is then combined with the invoke through &&,
 * so a refusal never reaches InvokeAction.execute.
 */
package com.prilavik.one.actions2

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.R
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.utils.JsonUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * An invoke action that first asks the user to confirm, read from InvokeAction's keys plus
 * `{ConfirmMessage}`. It runs only on "yes"; "no" ends it without success.
 */
class ConfirmInvokeAction(json: JSONObject, index: Int, parent: AppField<*>?) : InvokeAction(json, index, parent) {

    /** The question shown, or the binding that resolves to it. */
    val confirmMessage: String? = JsonUtils.optString(json, "ConfirmMessage")

    override suspend fun execute(
        context: Context,
        executor: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean {
        // Dialogs have to be created on the UI thread, and execute may be running on another
        // dispatcher, so the dialog part switches to Main and the rest continues on the caller's
        // dispatcher afterwards.
        val confirmed = withContext(Dispatchers.Main) {
            // This turns the callback-based dialog into a suspending call: a yes tap, a no tap or
            // a cancel each resume cont once, with true or false.
            suspendCancellableCoroutine<Boolean> { cont ->
                AlertDialog.Builder(context)
                    .setMessage(descriptor.resolve(confirmMessage))
                    .setPositiveButton(R.string.yes_text) { _, _ -> cont.resume(true) }
                    .setNegativeButton(R.string.no_text) { _, _ -> cont.resume(false) }
                    .setOnCancelListener { cont.resume(false) }
                    .show()
            }
        }
        // && short-circuits: tapping no or pressing back gives false, in which case super.execute
        // is skipped and false is returned without any server call.
        return confirmed && super.execute(context, executor, descriptor, result)
    }
}
