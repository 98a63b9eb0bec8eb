/*
 * One test of Token.checkAuthentication in three phases. An expired token is refreshed through the
 * server, a refused refresh leaves the token expired, and a locked token makes the check wait
 * until the PIN unlock completes. Each phase edits the account state, so each phase builds on the
 * changes made before it.
 */
package com.prilavik.one.auth

import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.auth.view.ui.*
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.TokenStatus.*
import kotlinx.coroutines.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenTest {

    @Test
    fun expiredTokenIsRefreshedAndALockedOneWaitsForTheUnlock() {
        TestBackend.start()
        // A one-second lifetime lets the token expire while until advances the looper.
        account.put("tokenLifetimeSeconds", 1)
        signIn("clara")
        val first = Token.getSecurityToken()
        until { Token.getTokenStatus() == Expired }
        assertEquals(Valid, runBlocking { Token.checkAuthentication() })
        assertTrue("POST token/refresh" in TestBackend.server.log)
        assertEquals("clara", TestBackend.server.tokens[Token.getSecurityToken()])
        // The refresh must also retire the old token on the server.
        assertFalse(first in TestBackend.server.tokens)

        // With an empty map of refresh ids, the next refresh is refused.
        account.put("refreshTokens", JSONObject()) // the server has forgotten the refresh id
        until { Token.getTokenStatus() == Expired }
        assertEquals(Expired, runBlocking { Token.checkAuthentication() })

        account.put("tokenLifetimeSeconds", 3600).getJSONObject("users").getJSONObject("clara").put("contentAccessAllowedFor", 1)
        signIn("clara")
        AppPreferences.edit().putString(AuthenticateActivity.PREF_KEY_PIN, "1234").apply()
        until { Token.getTokenStatus() == Locked }
        var status: Any? = null
        // For a locked token the check suspends until the unlock screen completes. Running it with
        // runBlocking on this thread would block the looper that the screen needs.
        GlobalScope.launch(Dispatchers.Main) { status = Token.checkAuthentication() }
        nextAuthScreen().type(R.id.pin_confirm, "1234")
        until { status == Valid }
    }
}
