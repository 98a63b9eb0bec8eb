package com.prilavik.one.auth.dataaccess

/**
 * Response model for token operations.
 * Returned by Token.parseJsonToken() to indicate
 * success/failure of the operation.
 */
data class TokenResponse(
    /** Whether the token operation was successful */
    val success: Boolean,
    /** Error message if the operation failed */
    val message: String?,
    /** Status code of the operation */
    val statusCode: Int
)
