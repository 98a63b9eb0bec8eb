/*
 * Wraps a text strip that is inserted as the first child of a parent view and shows connection
 * status in it. setConnected and update both cancel any pending delayed hide before changing the
 * strip, so an old "back online" timer never hides a newer message. Both paths use a shared helper
 * that sets the text and the background colour and makes the strip visible.
 */
package com.prilavik.one.main.view.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prilavik.one.R
import com.prilavik.one.activities.ConnectivityState

/**
 * A strip at the top of the main content telling the user that the app is offline, and briefly
 * that it is back online.
 */
class ConnectivityBanner private constructor(private val view: TextView) {

    /**
     * This is a single instance, so removeCallbacks can find and cancel a hide that postDelayed
     * scheduled earlier.
     */
    private val hideRunnable = Runnable { view.visibility = View.GONE }

    /**
     * Shows "no connection" when [connected] is false. When the connection comes back while the
     * banner shows, it says "back online" for two seconds and then hides.
     */
    fun setConnected(connected: Boolean) {
        view.removeCallbacks(hideRunnable)
        if (connected) {
            // Coming back online only shows "back online" if the banner was visible. If it was
            // already hidden, a connected call changes nothing.
            if (view.visibility == View.VISIBLE) {
                show(R.string.connectivity_back_online, R.color.connectivity_online)
                view.postDelayed(hideRunnable, BACK_ONLINE_MS)
            }
        } else {
            show(R.string.connectivity_no_network, R.color.connectivity_offline)
        }
    }

    /**
     * Shows the banner for [state], or hides it when online.
     */
    fun update(state: ConnectivityState) {
        view.removeCallbacks(hideRunnable)
        when (state) {
            ConnectivityState.ONLINE -> view.visibility = View.GONE
            ConnectivityState.OFFLINE_MODE -> show(R.string.connectivity_offline_mode, R.color.connectivity_offline)
            ConnectivityState.NO_NETWORK -> show(R.string.connectivity_no_network, R.color.connectivity_offline)
        }
    }

    private fun show(text: Int, color: Int) {
        view.setText(text)
        view.setBackgroundColor(ContextCompat.getColor(view.context, color))
        view.visibility = View.VISIBLE
    }

    companion object {
        private const val BACK_ONLINE_MS = 2000L

        /**
         * Adds a hidden banner at the top of [parent]; null when there is no parent.
         */
        fun create(parent: ViewGroup?, inflater: LayoutInflater): ConnectivityBanner? {
            // With a null parent no view is inflated and the caller gets null.
            parent ?: return null
            val view = inflater.inflate(R.layout.connectivity_banner, parent, false) as TextView
            view.visibility = View.GONE
            // Index 0 makes the banner the parent's first child, so it sits above the other
            // content.
            parent.addView(view, 0)
            return ConnectivityBanner(view)
        }
    }
}
