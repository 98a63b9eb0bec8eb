/*
 * Gives other code two suspending checks for a usable session. checkUnlocked checks or refreshes
 * the token and then loads the account settings, and waitForUnlock turns the callback-based
 * AuthFlow into a coroutine that suspends until the flow ends.
 */
package com.prilavik.one.auth.dataaccess

import com.prilavik.one.PrilavikOne
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.auth.AuthFlow
import com.prilavik.one.common.ui.base.ActivityCallback
import com.prilavik.one.utils.TokenStatus
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Checks that the signed-in user can go on: the token is valid (an expired one is refreshed) and
 * the account's settings are loaded from the server (AuthPreferences). When the content lock is
 * on, [waitForUnlock] = true waits for the PIN/fingerprint unlock; false counts the sign-in just
 * made as the unlock, so the lock starts counting again. Returns true when the token is valid.
 */
suspend fun checkUnlocked(waitForUnlock: Boolean): Boolean {
    if (!waitForUnlock && Token.getTokenStatus() == TokenStatus.Locked) {
        Token.updateNetworkAccessTime()
    }
    // The settings are loaded only for a valid token; any other status returns false before the
    // load.
    if (Token.checkAuthentication() != TokenStatus.Valid) return false
    AuthPreferences.load()
    return true
}

/**
 * Suspends until the unlock flow (PIN or fingerprint, see AuthFlow) has ended, starting it from
 * the activity in front when none runs.
 */
suspend fun waitForUnlock() {
    suspendCancellableCoroutine<Unit> { continuation ->
        AuthFlow.reauthenticate(ActivityCallback.current ?: PrilavikOne.instance) {
            // The flow's success flag is ignored, since only the end of the flow matters here; the
            // isActive check skips resuming a coroutine that was cancelled while the flow ran.
            if (continuation.isActive) continuation.resume(Unit)
        }
    }
}
