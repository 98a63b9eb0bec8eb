package com.prilavik.one.auth.dataaccess

import com.prilavik.one.utils.TokenStatus

/**
 * Hears the token status that a check ends with, for example after waiting for the unlock.
 */
interface TokenStatusListener {
    /** Called with the status the check found. */
    fun onTokenStatus(status: TokenStatus)
}
