/*
 * Gives each subclass one lifecycle routine: onCreate subscribes to the screen-off broadcast,
 * onResume makes the activity current before telling PrilavikOne, and onDestroy closes the dialog,
 * unsubscribes and drops itself as current before calling super. The progress fields are touched
 * only inside runOnUiThread blocks. The companion's weak reference is shared by all instances, so
 * one activity is current at a time.
 */
package com.prilavik.one.common.ui.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.prilavik.one.PrilavikOne
import com.prilavik.one.appusage.AppUsageReporting
import java.lang.ref.WeakReference

/**
 * The base of the app's activities. It reports resumes to [PrilavikOne] and start/stop to the
 * usage report, keeps track of the activity in front (for dialogs shown from anywhere), owns the
 * progress dialog, and receives the local screen-off broadcast.
 */
open class ActivityCallback : AppCompatActivity() {

    /** Marks a host that takes results from the auth fragments; it has no members. */
    interface Listener

    private var progressDialog: AlertDialog? = null
    private var progressText: TextView? = null

    private var broadcastManager: LocalBroadcastManager? = null

    /**
     * One receiver object per activity, so the same instance can be unregistered later.
     */
    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onScreenTurnedOff()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLocalBroadcastManager(LocalBroadcastManager.getInstance(this))
    }

    override fun onStart() {
        super.onStart()
        // This is the runtime subclass's name, so each screen is reported under its own class.
        AppUsageReporting.onActivityStarted(javaClass.simpleName)
    }

    override fun onResume() {
        super.onResume()
        // Set before PrilavikOne hears of the resume, so current already returns this activity
        // during that call.
        currentRef = WeakReference(this)
        PrilavikOne.onActivityResumed(this)
    }

    override fun onStop() {
        super.onStop()
        AppUsageReporting.onActivityStopped(javaClass.simpleName)
    }

    override fun onDestroy() {
        hideProgress()
        broadcastManager?.unregisterReceiver(screenOffReceiver)
        // Cleared only if it still points here, so a newer resumed activity stays current.
        if (currentRef?.get() === this) currentRef = null
        super.onDestroy()
    }

    /**
     * Receives the screen-off broadcast ([SCREEN_TURNED_OFF]) through [manager] from now on.
     */
    fun setLocalBroadcastManager(manager: LocalBroadcastManager) {
        // Unregistering from the previous manager first means the receiver is never left
        // registered with two managers, or twice with one.
        broadcastManager?.unregisterReceiver(screenOffReceiver)
        broadcastManager = manager
        manager.registerReceiver(screenOffReceiver, IntentFilter(SCREEN_TURNED_OFF))
    }

    /** Called on the main thread when the device screen turned off while the app was in use. */
    open fun onScreenTurnedOff() {}

    /** Shows the progress dialog with [text], or changes its text if it is already showing. */
    fun showProgress(text: String) {
        runOnUiThread {
            // The block can run after the call, when the activity may be finishing; then nothing
            // is shown.
            if (isFinishing || isDestroyed) return@runOnUiThread
            // Updates an open dialog in place; with none open progressText is null, and the new
            // label below gets the text instead.
            progressText?.text = text
            if (progressDialog == null) {
                // 24 dp in pixels: at density 2.0 this is 48.
                val padding = (24 * resources.displayMetrics.density).toInt()
                val label = TextView(this).apply {
                    this.text = text
                    setPadding(padding, 0, 0, 0)
                }
                val content = LinearLayout(this).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(padding, padding, padding, padding)
                    addView(ProgressBar(this@ActivityCallback))
                    addView(label)
                }
                progressText = label
                // Not cancelable, so back presses and outside taps leave it open; only
                // hideProgress closes it.
                progressDialog = AlertDialog.Builder(this).setView(content).setCancelable(false).show()
            }
        }
    }

    /** Changes the text of the progress dialog. */
    fun setProgressText(@StringRes res: Int) {
        runOnUiThread { progressText?.setText(res) }
    }

    /** Closes the progress dialog. */
    fun hideProgress() {
        runOnUiThread {
            progressDialog?.dismiss()
            // Reset so the next showProgress builds a fresh dialog rather than updating a
            // dismissed one.
            progressDialog = null
            progressText = null
        }
    }

    /** Reloads what this screen shows; by default the activity is recreated. */
    open fun refresh() {
        recreate()
    }

    companion object {
        /** The local broadcast the app sends when the device screen turns off. */
        const val SCREEN_TURNED_OFF = "com.prilavik.one.SCREEN_TURNED_OFF"

        /**
         * Weak, so it never keeps a destroyed activity in memory.
         */
        private var currentRef: WeakReference<ActivityCallback>? = null

        /** The activity most recently resumed, while it is alive. */
        val current: ActivityCallback?
            get() = currentRef?.get()
    }
}
