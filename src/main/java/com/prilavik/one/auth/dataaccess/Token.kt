/*
 * Keeps the app's single authentication token, its refresh id, its expiry and its content-access
 * settings in memory, and writes changes to them into AppPreferences. On first use, the init block
 * reloads these values. When the new store has no token, it copies the token and its expiry over
 * from the AnalyticsTracker preferences. Server JSON goes through parseJsonToken and
 * saveTokenResponse, which store the results through the private setters. getTokenStatus works out
 * Empty, Expired, Locked or Valid from that state, and checkAuthentication and refreshToken act on
 * the result. The setters and the init block lock a monitor on Token::class, which is reentrant,
 * so one guarded block can call another setter without blocking.
 */
package com.prilavik.one.auth.dataaccess

import android.content.Context
import com.prilavik.one.PrilavikOne
import com.prilavik.one.analytics.AnalyticsTracker
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.JsonResponse
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.DateFormats
import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.TokenStatus
import com.prilavik.one.utils.getString
import com.prilavik.one.utils.optStringOrNull
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import java.util.Date

object Token {


    // Static SecurityToken for the class
    private var securityToken: String? = null

    /**
     * Sent to "token/refresh" during a refresh. When it is null, checkAuthentication reports
     * Expired instead of trying a refresh.
     */
    private var refreshTokenId: String? = null
    /**
     * Epoch milliseconds. Its setter treats any value at or below 0 as unset and removes the
     * preference key.
     */
    private var lastRefreshTokenTime = 0L

    // Token expiration
    private var expiresOn: Date? = null

    // Change Password Allowed
    var changePasswordAllowed = false
        set(value) {
            // Assigns the field and persists it under one lock, so memory and the stored
            // preference change together. apply() writes to disk asynchronously.
            synchronized(Token::class) {
                field = value

                // Save in the local settings
                AppPreferences.edit().putBoolean("ChangePasswordAllowed", value).apply()
                Logger.log("Change Password Allowed saved in local preferences", null, "SecurityToken")
            }
        }

    // Custom App URL
    private var customAppUrl: String? = null
        set(value) {
            synchronized(Token::class) {
                field = value

                // Save in the local settings
                AppPreferences.edit().putString("CustomAppUrl", value).apply()
                Logger.log("Custom App URL saved in local preferences", null, "SecurityToken")
            }
        }

    // Content Access Time (zero means unlimited)
    private var contentAccessTime: Long = 0L
        set(value) {
            // Stored in seconds. getTokenStatus multiplies it by 1000 to compare it with the
            // milliseconds elapsed since networkAccessTime.
            synchronized(Token::class) {
                field = value

                // Save in the local settings
                AppPreferences.edit().putLong("ContentAccessTime", value).apply()
                Logger.log(
                    "Content Access Time saved in local preferences",
                    null,
                    "SecurityToken"
                )
            }
        }

    // Network Access Time
    private var networkAccessTime: Date? = null

    // Mutex lock for blocking others
    private val mutex = Mutex()


    /**
     * Runs once, on first access to Token. If the new preference key holds no token, the token is
     * read from the AnalyticsTracker preferences and copied forward, so later launches read it
     * directly.
     */
    init {
        synchronized(Token::class) {

            if (securityToken == null) {

                // With no stored value this passes null, which makes setSecurityToken remove the
                // key. The migration below can then fill it.
                setSecurityToken(AppPreferences.getString("BinarySecurityToken", null))

                // Migrate old token from the AnalyticsTracker SharedPreferences
                if (securityToken.isNullOrEmpty()) {
                    val context = PrilavikOne.instance
                    setSecurityToken(context.getSharedPreferences(AnalyticsTracker.preferencesName, Context.MODE_PRIVATE)
                        .getString("BinarySecurityToken", null))

                    // Save token migrated to new settings
                    if (!this@Token.securityToken.isNullOrEmpty()) {
                        AppPreferences.edit().putString("BinarySecurityToken", securityToken).apply()
                    }
                }

                // The remaining values are loaded only when DateFormats.isValid accepts the token.
                // Otherwise they keep their defaults: a null expiresOn, a null networkAccessTime
                // and a zero contentAccessTime.
                if (DateFormats.isValid(securityToken)) {

                    val expiresAt = AppPreferences.getLong("BinarySecurityToken_ExpiresOn", 0L)
                    if (expiresAt > 0L) {
                        setExpiresOn(Date(expiresAt))
                    } else {
                        // Try old key from AnalyticsTracker SharedPreferences
                        val context = PrilavikOne.instance
                        val oldExpires = context.getSharedPreferences(AnalyticsTracker.preferencesName, Context.MODE_PRIVATE)
                            .getLong("BinarySecurityToken_ExpiresOn", 0L)
                        if (oldExpires > 0L) {
                            setExpiresOn(Date(oldExpires))
                            // Update new settings
                            AppPreferences.edit().putLong("BinarySecurityToken_ExpiresOn", oldExpires).apply()
                        }
                    }
                    val networkTime = AppPreferences.getLong("NetworkAccessTime", 0L)
                    // Without a saved time the clock starts now, so a freshly loaded token is not
                    // Locked straight away.
                    networkAccessTime = if (networkTime > 0L) Date(networkTime) else Date()
                    // Defaults to 86400 seconds (24 hours) when it was never saved. Assigning
                    // through the setter also writes the value back to preferences.
                    contentAccessTime = AppPreferences.getLong("ContentAccessTime", 60 * 60 * 24L)
                    changePasswordAllowed = AppPreferences.getBoolean("ChangePasswordAllowed", false)
                    customAppUrl = AppPreferences.getString("CustomAppUrl", null)
                    setRefreshTokenId(AppPreferences.getString("RefreshTokenId", null))
                    setLastRefreshTokenTime(AppPreferences.getLong("LastRefreshTokenTime", 0L))
                }
            }
        }
    }

    @JvmStatic
    fun getSecurityToken(): String? {
        return securityToken
    }

    /**
     * A non-empty token is stored. Null or empty removes the key, so getTokenStatus then reports
     * Empty.
     */
    @JvmStatic
    private fun setSecurityToken(value: String?) {
        synchronized(Token::class) {
            securityToken = value

            if (value != null && value.isNotEmpty()) {
                AppPreferences.edit().putString("BinarySecurityToken", value).apply()

                Logger.log("Token saved in local preferences", null, "SecurityToken")
            } else {
                AppPreferences.edit().remove("BinarySecurityToken").apply()

                Logger.log("Token removed from local preferences", null, "SecurityToken")
            }
        }
    }

    /**
     * Follows the same rule as the token: an empty value becomes null both in memory and in
     * preferences.
     */
    private fun setRefreshTokenId(value: String?) {
        synchronized(Token::class) {
            if (value != null && value.isNotEmpty()) {
                refreshTokenId = value
                AppPreferences.edit().putString("RefreshTokenId", value).apply()
                Logger.log("Refresh Token saved in local preferences", null, "SecurityToken")
            } else {
                refreshTokenId = null
                AppPreferences.edit().remove("RefreshTokenId").apply()
                Logger.log("Refresh Token removed in local preferences", null, "SecurityToken")
            }
        }
    }

    private fun setLastRefreshTokenTime(value: Long) {
        synchronized(Token::class) {
            if (value > 0L) {
                lastRefreshTokenTime = value
                AppPreferences.edit().putLong("LastRefreshTokenTime", value).apply()
                Logger.log("Last Refresh Token time updated", null, "SecurityToken")
            } else {
                lastRefreshTokenTime = 0L
                AppPreferences.edit().remove("LastRefreshTokenTime").apply()
                Logger.log("Last Refresh Token time removed in local preferences", null, "SecurityToken")
            }
        }
    }

    /**
     * A null expiry removes the stored key, and getTokenStatus then skips the expiry check
     * entirely.
     */
    @JvmStatic
    private fun setExpiresOn(value: Date?) {
        synchronized(Token::class) {
            this@Token.expiresOn = value

            if (value == null) {
                AppPreferences.edit().remove("BinarySecurityToken_ExpiresOn").apply()

                Logger.log("Got no expiration. Removed expiration from local preferences", null, "SecurityToken")
            } else {
                AppPreferences.edit().putLong("BinarySecurityToken_ExpiresOn", value.time).apply()

                Logger.log("Expiration saved in local preferences", null, "SecurityToken")
            }
        }
    }

    fun parseJsonToken(jsonToken: String): TokenResponse {

        // Convert to a json object
        val json = JSONObject(jsonToken)

        return saveTokenResponse(json)
    }

    /**
     * Holds the class monitor so a whole response is stored as one unit. The nested setters
     * re-enter the same monitor.
     */
    private fun saveTokenResponse(json: JSONObject): TokenResponse {
        synchronized(Token::class) {
            var success = false
            var message: String? = null
            var statusCode = 0

            // Store any Mobile App URL
            val customMobileApp = json.optJSONObject("customMobileApp")
            // Runs before the error check, so an error response also overwrites the stored URL. It
            // becomes null when customMobileApp or its AndroidAppUrl is absent.
            customAppUrl = customMobileApp?.optStringOrNull("AndroidAppUrl")

            // No error returned?
            if (json.isNull("error")) {

                // Get json parameters in variables
                val newToken = json.getString("securityToken")
                val TYPE_SWT = "http://schemas.xmlsoap.org/ws/2009/11/swt-token-profile-1.0"
                val tokenType = json.getString("tokenType")
                val tokenId = json.optStringOrNull("refreshTokenId")

                // Convert expires to date and parse date (expires comes in seconds but Java Date needs milliseconds)
                val expiresUnix = json.getLong("expires") * 1000
                // toLong throws NumberFormatException on a non-numeric value. For example, "3600"
                // gives one hour of content access.
                val contentAccessSeconds = json.getString("contentAccessAllowedFor", "0").toLong()
                val allowed = json.optBoolean("changePasswordAllowed", false)

                // Decode the base64 token from the markup if SWT
                var newBase64Token = newToken

                // The token type is compared ignoring case. Any other type stores the token text
                // unchanged.
                if (tokenType.equals(TYPE_SWT, true)) {

                    // For SWT tokens, the text of the element at index 4 of doc.getAllElements() is decoded.
                    // The decoded text replaces the raw token from the response before it is
                    // stored.
                    val doc = org.jsoup.Jsoup.parse(org.jsoup.Jsoup.parse(newBase64Token).text())
                    // The second parse reads the text produced by the first parse as markup.
                    // getAllElements lists the document itself and then every descendant in
                    // document order, and fewer than five elements throws
                    // IndexOutOfBoundsException.
                    val e = doc.getAllElements()[4]

                    // The element text is Base64-decoded and read as UTF-8. This decoded string is
                    // what gets stored and later sent as accessToken.
                    val decoded = org.apache.commons.codec.binary.Base64.decodeBase64(e.text().toByteArray(Charsets.UTF_8))
                    newBase64Token = String(decoded, Charsets.UTF_8)
                }

                // Store data
                setSecurityToken(newBase64Token)
                // Passing the response's refreshTokenId, which may be null, either replaces the
                // stored id or removes it.
                setRefreshTokenId(tokenId)
                this@Token.contentAccessTime = contentAccessSeconds
                this@Token.changePasswordAllowed = allowed
                // Receives milliseconds: an expires of 1700000000 seconds arrives here as
                // 1700000000000.
                setExpirationTime(expiresUnix)

                success = true
                // A successful response always reports 200. On error, the server's statusCode is
                // used, or 0 when it is absent.
                statusCode = 200

                Logger.log("Json Token saved in local preferences", null, "SecurityToken")
            } else {
                // Error returned, something was wrong
                message = json.optString("error", "")

                // Get status code as integer for error code
                statusCode = json.optInt("statusCode", 0)
            }

            // Return info if it was succeed or not
            return TokenResponse(success, message, statusCode)
        }
    }

    /**
     * setExpiresOn already persists the same key. The log then prints the in-memory expiresOn that
     * was just set.
     */
    private fun setExpirationTime(unixMSeconds: Long) {
        synchronized(Token::class) {

            setExpiresOn(Date(unixMSeconds))

            // Save in the local settings
            AppPreferences.edit().putLong("BinarySecurityToken_ExpiresOn", unixMSeconds).apply()

            Logger.log(
                "setExpiration: $expiresOn",
                null,
                "SecurityToken"
            )
        }
    }

    /**
     * Restarts the content-access window that getTokenStatus measures, which clears a Locked
     * result until the window passes again.
     */
    @JvmStatic
    fun updateNetworkAccessTime() {
        synchronized(Token::class) {
            networkAccessTime = Date()
            AppPreferences.edit().putLong("NetworkAccessTime", networkAccessTime!!.time).apply()
        }
    }

    /**
     * Valid and Empty are returned as they are, and Locked is handed to the waiting overload. Any
     * other status triggers a refresh when a refresh id exists, and otherwise gives Expired.
     */
    suspend fun checkAuthentication(): TokenStatus {

        return when (this.getTokenStatus()) {

            // Do nothing if valid
            TokenStatus.Valid -> TokenStatus.Valid

            // If locked, wait? but not if app is not visible
            TokenStatus.Locked -> {
                // The null argument selects the private overload that takes a listener.
                checkAuthentication(null)
            }

            // Empty, return immediately
            TokenStatus.Empty -> TokenStatus.Empty

            else -> {
                // Else, try to refresh the token, waiting for new is mandatory
                if (refreshTokenId != null) {
                    return this.refreshToken()
                }

                // If we got no token id, then return expired
                TokenStatus.Expired
            }
        }
    }

    /**
     * Waits only when the token is Locked and the app is visible. In every other case it returns
     * the current status without notifying the listener.
     */
    private suspend fun checkAuthentication(listener: TokenStatusListener? = null): TokenStatus {
        // Check current status
        val status = getTokenStatus()

        // If blocked or logged out
        if (status == TokenStatus.Locked) {

            // ...but not if app is not visible to user
            if (PrilavikOne.isVisible) {

                // Wait for it to unlock and recheck
                waitForUnlock()
                // The status is read again after waiting, and that fresh value is what both the
                // listener and the caller receive.
                val newStatus: TokenStatus = getTokenStatus()

                listener?.onTokenStatus(newStatus)

                return newStatus
            }
        }

        return status
    }

    /**
     * The checks run in a fixed order: Empty, then Expired, then Locked. An expired token whose
     * content window has also passed therefore reports Expired, which lets refreshToken act on it.
     */
    fun getTokenStatus(): TokenStatus {

        // Empty token?
        if (securityToken.isNullOrEmpty()) {
            return TokenStatus.Empty
        }

        val currentTimeMillis = System.currentTimeMillis()

        expiresOn?.let {
            if (it.time < currentTimeMillis)
                return TokenStatus.Expired
        }

        // Check if locked for content. Content access time in seconds, convert to milliseconds
        if (contentAccessTime > 0L && System.currentTimeMillis() - (networkAccessTime?.time ?: -1L) >= contentAccessTime * 1000) {
            // Example: with contentAccessTime 3600 and the last network access 3,600,000 ms ago,
            // the result is Locked. A null networkAccessTime is treated as -1, so the elapsed time
            // exceeds any limit.
            return TokenStatus.Locked
        }

        return TokenStatus.Valid
    }

    /**
     * The mutex serialises refreshes. A coroutine queued behind a successful refresh rechecks the
     * status, finds Valid and returns without sending another request.
     */
    suspend fun refreshToken(): TokenStatus {
        // Lock
        this.mutex.lock()

        try {
            // Check current status first
            val status: TokenStatus = getTokenStatus()

            if (status == TokenStatus.Empty) {
                return status
            }

            // Only if currently locked or valid. Expired or cancelled should refresh
            if (status == TokenStatus.Locked || status == TokenStatus.Valid) {
                // Only Expired (or any other status not handled above) goes on to the network
                // call.
                return status
            }

            var newToken = false

            // Send refresh token request
            if (refreshTokenId != null) {

                val requestBody = JSONObject()
                requestBody.put("refreshTokenId", refreshTokenId)
                requestBody.put("accessToken", securityToken)

                // A successful HTTP reply is parsed and stored through parseJsonToken, so the new
                // token, refresh id and expiry replace the old ones.
                val response = ApiClient.send("token/refresh", requestBody, isRefresh = true)

                if (response is JsonResponse) {
                    if (response.response()?.isSuccessful == true) {
                        val result = parseJsonToken(response.json.toString())
                        newToken = result.success
                        Logger.d("Token refresh success: setToken=$newToken", null, "SecurityToken")
                    } else {
                        Logger.warn("Token refresh failed: ${response.response()}", null, "SecurityToken")
                    }
                } else {
                    Logger.warn("Error getting new token: ${response.response()?.message()}", null, "SecurityToken")
                }
            }

            // Any failure, including a non-JSON response or a reply carrying an error field,
            // reports Expired.
            return if (newToken) TokenStatus.Valid else TokenStatus.Expired
        }
        finally {
            // Unlocking in finally means early returns and exceptions from the request or parsing
            // never leave the mutex held.
            this.mutex.unlock()
        }
    }

    /**
     * Clears only the token and its expiry. The refresh id, the content-access settings and the
     * other stored values remain.
     */
    @JvmStatic
    fun clearToken() {
        setSecurityToken(null)
        setExpiresOn(null)

        // Also clear from preferences
        AppPreferences.edit()
            .remove("BinarySecurityToken")
            .remove("BinarySecurityToken_ExpiresOn")
            .apply()
    }

    /**
     * Delegates to clearToken, so it clears the same two values.
     */
    @JvmStatic
    fun clearSession() {
        this.clearToken()
    }
}
