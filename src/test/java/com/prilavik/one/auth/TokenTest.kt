package com.prilavik.one.auth

import android.content.Intent
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.utils.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TokenTest {

    @Test
    fun expiredTokenIsRefreshedAndALockedOneWaitsForTheUnlock() {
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
        AppPreferences.edit().putString(AuthenticateActivity.PREF_KEY_PIN, "1234").apply()
        until { Token.getTokenStatus() == TokenStatus.Locked }
        var status: TokenStatus? = null // a locked token: the check waits for the unlock
        GlobalScope.launch(Dispatchers.Main) { status = Token.checkAuthentication() }
        var intent: Intent? = null
        until { shadowOf(PrilavikOne.instance).nextStartedActivity?.also { intent = it } != null }
        authScreen(intent!!).type(R.id.pin_confirm, "1234")
        until { status == TokenStatus.Valid }
    }
}
