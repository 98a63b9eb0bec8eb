package com.prilavik.one.auth

import com.prilavik.one.TestBackend
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.utils.TokenStatus
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenTest {

    @Test
    fun expiredTokenIsRefreshedAndALockedOneKept() {
        val account = TestBackend.server.state.getJSONObject("account").put("tokenLifetimeSeconds", 1)
        TestBackend.signIn("clara", "clara-secret-3")
        val first = Token.getSecurityToken()
        until { Token.getTokenStatus() == TokenStatus.Expired }
        assertEquals(TokenStatus.Valid, runBlocking { Token.checkAuthentication() })
        assertTrue("POST token/refresh" in TestBackend.server.log)
        assertEquals("clara", TestBackend.server.tokens[Token.getSecurityToken()])
        assertFalse(TestBackend.server.tokens.containsKey(first))

        account.put("refreshTokens", JSONObject()) // the server has forgotten the refresh id
        until { Token.getTokenStatus() == TokenStatus.Expired }
        assertEquals(TokenStatus.Expired, runBlocking { Token.checkAuthentication() })

        account.put("tokenLifetimeSeconds", 3600).getJSONObject("users").getJSONObject("clara").put("contentAccessAllowedFor", 1)
        TestBackend.signIn("clara", "clara-secret-3")
        until { Token.getTokenStatus() == TokenStatus.Locked }
        // Nothing of the app is visible: the check does not wait for an unlock.
        assertEquals(TokenStatus.Locked, runBlocking { Token.checkAuthentication() })
    }
}
