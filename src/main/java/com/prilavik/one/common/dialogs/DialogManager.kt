/*
 * Builds AlertDialogs on whatever activity is in front, going through a main-looper Handler so
 * callers may be on any thread. The public overloads only resolve strings and fill in defaults,
 * then all go through alert(). alert() picks the live activity at post time, attaches one or two
 * buttons, and uses an answered flag to separate a button choice from a plain dismissal.
 */
package com.prilavik.one.common.dialogs

import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.common.ui.base.ActivityCallback
import com.prilavik.one.model.ErrorMessage
import com.prilavik.one.utils.Logger

/**
 * Shows alert dialogs on the current foreground activity ([ActivityCallback.current]). Every
 * method may be called from any thread; the dialog is built on the main thread.
 *
 * Of the callbacks given to one dialog exactly one runs: the chosen button's, or the cancel
 * callback when the dialog is dismissed otherwise (or cannot be shown because no activity is in
 * front).
 */
object DialogManager {

    /**
     * Posting to this handler moves dialog work onto the main thread from any caller thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Strings come from the application instance, so they can be resolved before any activity
     * exists.
     */
    private fun text(@StringRes res: Int): String = PrilavikOne.instance.getString(res)

    /** Shows an error that came from the server or the app. */
    fun show(message: ErrorMessage) {
        // The server's systemName becomes the title when present; otherwise the generic error
        // title is used.
        alert(message.systemName ?: text(R.string.error_dialog_title), message.message, text(R.string.ok_text))
    }

    /** Shows [message] under [title] with one [button]. */
    fun show(title: String, message: String, button: String) {
        alert(title, message, button)
    }

    /** Shows the notice [message] with an OK button. */
    fun show(@StringRes message: Int) {
        alert(null, text(message), text(R.string.ok_text))
    }

    /** Shows the notice [message] with an OK button. */
    fun show(message: String) {
        alert(null, message, text(R.string.ok_text))
    }

    /** Shows the error [message] with an OK button. */
    fun showError(message: String) {
        alert(text(R.string.error_dialog_title), message, text(R.string.ok_text))
    }

    /** Shows the error [message] with an OK button. */
    fun showError(@StringRes message: Int) {
        showError(text(message))
    }

    /**
     * Shows an error with two choices. [cancelAction] runs when the dialog is dismissed without
     * a choice.
     */
    fun showError(
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes positive: Int,
        onPositive: () -> Unit,
        @StringRes negative: Int,
        onNegative: () -> Unit,
        cancelAction: () -> Unit
    ) {
        alert(text(title), text(message), text(positive), onPositive, text(negative), onNegative, cancelAction)
    }

    /**
     * Asks a question with two choices; dismissing the dialog without a choice counts as
     * [onNegative].
     */
    fun showDialog(
        @StringRes title: Int,
        @StringRes message: Int? = null,
        @StringRes positiveText: Int,
        onPositive: () -> Unit,
        @StringRes negativeText: Int,
        onNegative: () -> Unit = {}
    ) {
        // onNegative is passed both as the negative action and as the cancel action, so a
        // dismissal counts as no; a null message leaves the dialog without text.
        alert(text(title), message?.let { text(it) }, text(positiveText), onPositive, text(negativeText), onNegative, onNegative)
    }

    /**
     * Builds and shows the dialog on the main thread. Without a [negative] text the dialog has
     * one button.
     */
    internal fun alert(
        title: String?,
        message: String?,
        positive: String,
        onPositive: () -> Unit = {},
        negative: String? = null,
        onNegative: () -> Unit = {},
        onCancel: () -> Unit = {}
    ) {
        mainHandler.post {
            val activity = ActivityCallback.current
            // The activity is looked up only when the post runs, as the one in front at call time
            // may be gone by then.
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                Logger.warn("No activity to show the dialog \"${title ?: message}\"", tag = "DialogManager")
                // The cancel callback still runs, on the main thread, so a caller waiting for an
                // answer is never left hanging.
                onCancel()
                return@post
            }
            // The dismiss listener also fires after a button tap. Example: tapping the positive
            // button sets the flag and runs onPositive; the following dismissal sees the flag and
            // skips onCancel.
            var answered = false
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive) { _, _ ->
                    answered = true
                    onPositive()
                }
                .apply {
                    // Without negative text no second button is added, and the dialog has just the
                    // positive one.
                    if (negative != null) setNegativeButton(negative) { _, _ ->
                        answered = true
                        onNegative()
                    }
                }
                .setOnDismissListener { if (!answered) onCancel() }
                .show()
        }
    }
}
