// STAND-IN for FingerprintAuthHelper (com.github.pro100svitlo:fingerprintAuthHelper, served only by JitPack): the
// listener of the helper's results. Only the members the app calls are here.
package com.pro100svitlo.fingerprintAuthHelper

/** Hears the fingerprint results of a [FingerprintAuthHelper]. */
interface FahListener {
    /**
     * A fingerprint was read: [authSuccessful], or the failure's [errorType] (see [FingerprintAuthHelper]) with a
     * message for the user.
     */
    fun onFingerprintStatus(authSuccessful: Boolean, errorType: Int, errorMess: CharSequence)

    /** Listening started or stopped; [milliseconds] is the lockout time left after too many tries (else 0). */
    fun onFingerprintListening(listening: Boolean, milliseconds: Long)
}
