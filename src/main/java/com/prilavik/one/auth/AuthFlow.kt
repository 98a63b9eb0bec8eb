/*
 * Runs one app-wide authentication flow. Callers queue a callback with reauthenticate, which
 * starts AuthenticateActivity only for the first caller; complete or signOut later hand one
 * boolean to every queued callback. The waiting list is read and written only inside posts to the
 * main Handler or in a coroutine on Dispatchers.Main, so all changes to it happen one after
 * another on the main thread. A null list means no flow is running, and resume sets it back to
 * null before calling back, so a callback that calls reauthenticate again starts a fresh flow.
 */
package com.prilavik.one.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.prilavik.one.PrilavikOne
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.utils.TokenStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Starts and ends the sign-in and unlock flow (AuthenticateActivity) and resumes whoever waits
 * for it. One flow runs at a time; its state is kept on the main thread.
 */
object AuthFlow {

    private val main = Handler(Looper.getMainLooper())
    /**
     * With a SupervisorJob, one failed signOut does not cancel the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The callbacks waiting for the running flow; null while no flow runs. */
    private var waiting: MutableList<(Boolean) -> Unit>? = null

    /**
     * Sends the user through the flow from [context]: the PIN/fingerprint unlock when the token is
     * only locked, the full sign-in otherwise. [onResult] gets, on the main thread, whether a valid
     * token is there when the flow ends. A flow already running is joined, not started again.
     */
    fun reauthenticate(context: Context, onResult: (Boolean) -> Unit) {
        main.post {
            // A flow is already showing, so this caller joins it instead of opening a second
            // activity.
            waiting?.let {
                it += onResult
                return@post
            }
            waiting = mutableListOf(onResult)
            val intent = Intent(context, AuthenticateActivity::class.java)
            // Locked means a session exists but needs the PIN/fingerprint step, so the activity is
            // told to show only that.
            if (Token.getTokenStatus() == TokenStatus.Locked) {
                intent.putExtra(AuthenticateActivity.EXTRA_PIN_TOUCH_AUTH, true)
            }
            // Starting an activity from a context that is not an Activity, such as the
            // application, requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Ends the flow of [activity]: the user got through it, so a content lock starts counting
     * again; the activity finishes and the waiting callbacks hear whether the token is valid.
     * May be called from any thread.
     */
    fun complete(activity: Activity) {
        main.post {
            // A token that is still locked here counts as unlocked now: the access time is renewed
            // before the status is read again on the next line.
            if (Token.getTokenStatus() == TokenStatus.Locked) Token.updateNetworkAccessTime()
            val ok = Token.getTokenStatus() == TokenStatus.Valid
            AuthPreferences.setLoggedIn(ok)
            // The check stops an activity that is already finishing on its own from being finished
            // twice.
            if (!activity.isFinishing) activity.finish()
            resume(ok)
        }
    }

    /**
     * Drops the session after a failed unlock, so that only a full sign-in (which [activity] shows
     * next) lets the user in. The flow goes on; its waiters are resumed when it completes.
     */
    fun clear(activity: Activity) {
        Token.clearSession()
        AuthPreferences.setLoggedIn(false)
    }

    /**
     * Signs the user out: resets all app state (PrilavikOne.resetEverything), tells the waiters the
     * flow failed, and starts the app afresh from its launcher screen, which leads to the sign-in.
     */
    fun signOut(activity: FragmentActivity): Job = scope.launch {
        PrilavikOne.resetEverything()
        resume(false)
        // The launcher intent with NEW_TASK and CLEAR_TASK replaces the whole back stack; if the
        // package has no launcher intent, nothing is started.
        activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.let {
            activity.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }

    private fun resume(ok: Boolean) {
        // Returns without doing anything when no flow is waiting, for example when signOut runs
        // with no reauthenticate before it.
        val callbacks = waiting ?: return
        waiting = null
        callbacks.forEach { it(ok) }
    }
}
