package com.prilavik.one.utils

/**
 * The state of the stored security token (see Token.getTokenStatus).
 */
enum class TokenStatus {
    /** The token can be used. */
    Valid,

    /** The token is valid, but the content-access time has run out: the user must unlock (PIN or fingerprint). */
    Locked,

    /** No token is stored: the user must sign in. */
    Empty,

    /** The token has expired: it must be refreshed, or the user must sign in again. */
    Expired
}
