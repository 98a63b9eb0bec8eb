/*
 * Collects user-facing messages from any thread. Snack messages wait in a locked list whose head
 * is published through LiveData until the main screen acknowledges it. Toasts use the application
 * context, and dialogs are handed on to DialogManager.
 */
package com.prilavik.one.common.notification

import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.PrilavikOne
import com.prilavik.one.common.dialogs.DialogManager
import com.prilavik.one.model.SnackMessage
import com.prilavik.one.utils.ToastUtils

/**
 * Tells the user about problems from any thread: toasts, a simple two-button dialog, and a queue of
 * snack messages that the main screen shows one at a time.
 */
object ErrorNotifier {

    /**
     * Guarded by its own lock. Its first element is always the one last posted to current.
     */
    private val queue = ArrayList<SnackMessage>()
    private val current = MutableLiveData<SnackMessage>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The snack message to show now: the oldest one not yet acknowledged, or null. */
    val snackMessages: LiveData<SnackMessage> = current

    /** Queues [message] for the main screen. */
    fun show(message: SnackMessage) {
        synchronized(queue) {
            queue.add(message)
            // Only a message that lands in an empty queue is posted. Example: with A then B
            // queued, A is current until acknowledged, then B.
            if (queue.size == 1) current.postValue(message)
        }
    }

    /** Marks [message] as handled; the next queued message, if any, becomes current. */
    fun acknowledge(message: SnackMessage) {
        synchronized(queue) {
            // Acknowledging a message not in the queue changes nothing; an emptied queue posts
            // null.
            if (queue.remove(message)) current.postValue(queue.firstOrNull())
        }
    }

    /** Shows the string [res] as a toast. */
    fun showToast(@StringRes res: Int) {
        ToastUtils.show(PrilavikOne.instance, res)
    }

    /**
     * Shows [message] in a dialog with two buttons on the current screen; the chosen button's
     * callback runs on the main thread.
     */
    fun showDialog(
        message: String,
        positiveText: String,
        onPositive: () -> Unit,
        negativeText: String,
        onNegative: () -> Unit
    ) {
        // DialogManager.alert posts to the main thread again, and onNegative also runs when the
        // dialog is dismissed without a choice.
        mainHandler.post {
            DialogManager.alert(null, message, positiveText, onPositive, negativeText, onNegative, onNegative)
        }
    }
}
