// STAND-IN for FingerprintAuthHelper (com.github.pro100svitlo:fingerprintAuthHelper, served only by JitPack): reads a
// fingerprint through androidx FingerprintManagerCompat and reports to a FahListener; after MAX_TRY_COUNT
// unrecognised fingers (or the platform's lockout) it locks for TRY_TIMEOUT_MS and reports the time left each second.
// Only the members the app calls are here.
package com.pro100svitlo.fingerprintAuthHelper

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal

/** Listens for a fingerprint and reports the results to its [FahListener]. Build it with [Builder]. */
class FingerprintAuthHelper private constructor(context: Context, private val listener: FahListener) {

    /** Builds a helper for [context] that reports to [listener]. */
    class Builder(private val context: Context, private val listener: FahListener) {
        /** The helper. */
        fun build(): FingerprintAuthHelper = FingerprintAuthHelper(context, listener)
    }

    private val manager = FingerprintManagerCompat.from(context)
    private var cancellationSignal: CancellationSignal? = null
    private var tryCountLeft = MAX_TRY_COUNT
    /** When the lockout ends (SystemClock.elapsedRealtime), or 0. */
    private var lockedUntil = 0L
    private var timer: CountDownTimer? = null

    private val callback = object : FingerprintManagerCompat.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
            tryCountLeft = MAX_TRY_COUNT
            stopListening()
            listener.onFingerprintStatus(true, -1, "")
        }

        override fun onAuthenticationFailed() {
            if (--tryCountLeft > 0) {
                listener.onFingerprintStatus(false, AUTH_NOT_RECOGNIZED, "Fingerprint not recognized. Try again.")
            } else {
                lockOut(TRY_TIMEOUT_MS, "Too many attempts. Try again later.")
            }
        }

        override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
            // CANCELED follows the app's own stopListening: nothing to report.
            if (errMsgId == FINGERPRINT_ERROR_CANCELED) return
            cancellationSignal = null
            when (errMsgId) {
                FINGERPRINT_ERROR_LOCKOUT -> lockOut(TRY_TIMEOUT_MS, errString ?: "")
                else -> {
                    listener.onFingerprintListening(false, 0)
                    listener.onFingerprintStatus(false, AUTH_NOT_RECOGNIZED + errMsgId, errString ?: "")
                }
            }
        }

        override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
            listener.onFingerprintStatus(false, HELP_BASE + helpMsgId, helpString ?: "")
        }
    }

    /** The device has fingerprint hardware (API 23 and higher). */
    fun isHardwareEnable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && manager.isHardwareDetected

    /** The user has not turned fingerprint use off (always true: the app never turns it off). */
    fun canListenByUser(): Boolean = true

    /** Listening can start: hardware, an enrolled fingerprint, allowed by the user, no lockout running. */
    fun canListen(): Boolean =
        isHardwareEnable() && manager.hasEnrolledFingerprints() && canListenByUser() && timeOutLeft() == 0L

    /**
     * Starts listening for a finger; true when listening. Throws SecurityException without the USE_FINGERPRINT
     * permission.
     */
    fun startListening(): Boolean {
        if (cancellationSignal != null) return true
        if (!canListen()) return false
        val signal = CancellationSignal()
        cancellationSignal = signal
        manager.authenticate(null, 0, signal, callback, null)
        listener.onFingerprintListening(true, 0)
        return true
    }

    /** Stops listening; true when still listening afterwards (never). */
    fun stopListening(): Boolean {
        cancellationSignal?.cancel()
        cancellationSignal = null
        return false
    }

    /** Stops listening and the lockout countdown; true when the device supports fingerprints. */
    fun onDestroy(): Boolean {
        stopListening()
        timer?.cancel()
        timer = null
        return isHardwareEnable()
    }

    /** Keeps the tries left and the lockout in [outState]; true when the device supports fingerprints. */
    fun onSaveInstanceState(outState: Bundle): Boolean {
        outState.putInt(KEY_TRY_COUNT_LEFT, tryCountLeft)
        outState.putLong(KEY_TIME_OUT_LEFT, timeOutLeft())
        return isHardwareEnable()
    }

    /** Takes back what [onSaveInstanceState] kept, going on with a running lockout. */
    fun onRestoreInstanceState(savedInstanceState: Bundle): Boolean {
        tryCountLeft = savedInstanceState.getInt(KEY_TRY_COUNT_LEFT, MAX_TRY_COUNT)
        val timeOutLeft = savedInstanceState.getLong(KEY_TIME_OUT_LEFT, 0L)
        if (timeOutLeft > 0) startTimer(timeOutLeft)
        return isHardwareEnable()
    }

    private fun timeOutLeft(): Long = (lockedUntil - SystemClock.elapsedRealtime()).coerceAtLeast(0L)

    private fun lockOut(millis: Long, message: CharSequence) {
        stopListening()
        startTimer(millis)
        listener.onFingerprintStatus(false, AUTH_TO_MANY_TRIES, message)
    }

    private fun startTimer(millis: Long) {
        timer?.cancel()
        lockedUntil = SystemClock.elapsedRealtime() + millis
        listener.onFingerprintListening(false, millis)
        timer = object : CountDownTimer(millis, 1000L) {
            override fun onTick(millisUntilFinished: Long) = listener.onFingerprintListening(false, millisUntilFinished)

            override fun onFinish() {
                lockedUntil = 0L
                tryCountLeft = MAX_TRY_COUNT
                timer = null
                listener.onFingerprintListening(false, 0)
            }
        }.start()
    }

    private companion object {
        const val MAX_TRY_COUNT = 5
        const val TRY_TIMEOUT_MS = 60_000L
        // FahErrorType: Auth errors are 201 (not recognised) plus the platform error code; 207 = AUTH_TO_MANY_TRIES
        const val AUTH_NOT_RECOGNIZED = 201
        const val AUTH_TO_MANY_TRIES = 207
        const val HELP_BASE = 300
        const val FINGERPRINT_ERROR_CANCELED = 5
        const val FINGERPRINT_ERROR_LOCKOUT = 7
        const val KEY_TRY_COUNT_LEFT = "com.pro100svitlo.fingerprintAuthHelper.TRY_COUNT_LEFT"
        const val KEY_TIME_OUT_LEFT = "com.pro100svitlo.fingerprintAuthHelper.TIME_OUT_LEFT"
    }
}
