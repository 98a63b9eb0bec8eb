/*
 * Runs coroutines on the main thread for the activity's lifetime and cancels them in onDestroy. It
 * caches the network and online states and refreshes them from network callbacks between onStart
 * and onStop and from the offline-mode setting. It calls the two hooks only when a state actually
 * changes. On the first resume, and on the first resume after the screen turns off, it checks the
 * token and starts re-authentication when the token is not valid.
 */
package com.prilavik.one.activities

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.prilavik.one.PrilavikOne
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.auth.AuthFlow
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.utils.TokenStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The base of the signed-in screens. It is a coroutine scope on the main thread, follows the
 * network connection and the offline mode, and sends a signed-out or locked user to sign-in
 * through [AuthFlow]: when first shown and after the screen was turned off.
 */
open class BaseActivity : PrilavikActivity(), CoroutineScope by MainScope() {

    /**
     * Last reported states; updateConnectivity compares against them so that the hooks fire only
     * on a change.
     */
    private var connected = false
    private var online = false
    /**
     * True at start so that the first resume checks sign-in.
     */
    private var checkSignInOnResume = true

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Network callbacks arrive off the main thread, so the update is posted to the UI thread.
        override fun onAvailable(network: Network) = runOnUiThread { updateConnectivity() }
        override fun onLost(network: Network) = runOnUiThread { updateConnectivity() }
    }

    /**
     * Observed with this activity as owner, so it runs only while the screen is started.
     */
    private val offlineModeObserver = Observer<Boolean> { updateConnectivity() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        connected = PrilavikOne.isNetworkConnected()
        online = !PrilavikOne.isOffline
        AuthPreferences.offlineModeEnabled.observe(this, offlineModeObserver)
    }

    override fun onStart() {
        super.onStart()
        connectivityManager().registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
        // Catches changes that happened while the screen was stopped, when no callback was
        // registered.
        updateConnectivity()
    }

    override fun onResume() {
        super.onResume()
        if (checkSignInOnResume) {
            // Cleared before the check, so later resumes skip it until the screen turns off again.
            checkSignInOnResume = false
            checkSignedIn()
        }
    }

    override fun onStop() {
        // Unregistered in onStop, so every registration made in onStart has a matching removal.
        connectivityManager().unregisterNetworkCallback(networkCallback)
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels running coroutines, such as a pending sign-in check.
        cancel()
        super.onDestroy()
    }

    /** Whatever was shown may be seen by others now, so sign-in is checked on the next resume. */
    override fun onScreenTurnedOff() {
        checkSignInOnResume = true
    }

    /** Called on the main thread when the device connects to or loses the network. */
    open fun onConnectivityChanged(connected: Boolean) {}

    /** Called on the main thread when the app goes online or offline (network or offline mode). */
    open fun onOfflineModeChanged(online: Boolean) {}

    /** True when the device has a network connection and offline mode is off. */
    fun isOnline(): Boolean = !PrilavikOne.isOffline

    /** The current connection state, for the connectivity banner. */
    fun connectivityState(): ConnectivityState = when {
        // Offline mode wins: with it on and no network, the state is OFFLINE_MODE.
        AuthPreferences.offlineModeEnabled.value == true -> ConnectivityState.OFFLINE_MODE
        !PrilavikOne.isNetworkConnected() -> ConnectivityState.NO_NETWORK
        else -> ConnectivityState.ONLINE
    }

    /** Ends the loading state: closes the loading dialog. */
    fun showCardLoaded() = hideProgress()

    /** The view that scrolls this screen's content; by default the content root. */
    open fun getScrollView(): View = findViewById(android.R.id.content)

    /** The height available to the screen's content, in pixels. */
    open fun getContentHeight(): Int = getScrollView().height

    private fun connectivityManager() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun updateConnectivity() {
        val nowConnected = PrilavikOne.isNetworkConnected()
        if (nowConnected != connected) {
            connected = nowConnected
            onConnectivityChanged(nowConnected)
        }
        val nowOnline = !PrilavikOne.isOffline
        if (nowOnline != online) {
            online = nowOnline
            onOfflineModeChanged(nowOnline)
        }
    }

    /** Renews an expired token, and sends the user to sign-in or unlock when there is no valid one. */
    private fun checkSignedIn() = launch {
        var status = Token.getTokenStatus()
        // The status after a refresh replaces the expired one.
        if (status == TokenStatus.Expired) status = Token.refreshToken()
        if (status != TokenStatus.Valid) {
            // A failed re-authentication closes this screen.
            AuthFlow.reauthenticate(this@BaseActivity) { ok -> if (!ok) finish() }
        }
    }
}
