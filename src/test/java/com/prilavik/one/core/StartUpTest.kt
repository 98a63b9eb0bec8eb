/*
 * Tests start-up. A signed-out launch leads to the sign-in screen, and onCreate clears leftover
 * preferences and private files and listens for screen-off. The server base URL falls back to a
 * default, a custom URL is stored and shown on the log screen, and an empty URL ends the session.
 */
package com.prilavik.one.core

import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.activities.LogActivity
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.utils.AppPreferences
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartUpTest {

    @Test
    fun signedOutStartLeadsToSignIn() {
        TestBackend.start()
        assertTrue(RuntimeEnvironment.getApplication() is PrilavikOne)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        // The await result is not asserted; the class-name check below fails if nothing was
        // started.
        TestBackend.await { TestBackend.nextStarted(main)?.also { next = it } != null }
        assertEquals(AuthenticateActivity::class.java.name, next?.component?.className)
    }

    @Test
    fun startUpClearsLeftoversAndListensForScreenOff() {
        val app = PrilavikOne.instance
        AppPreferences.edit().putBoolean("isAuthenticated", true).apply()
        // A leftover private file that the new start must remove.
        app.openFileOutput("stale.cache", Context.MODE_PRIVATE).use { it.write(1) }
        app.onCreate() // the process starts again over what the last run left
        assertFalse(AppPreferences.contains("isAuthenticated"))
        // The list must be empty, so every private file is removed, not just the one written here.
        assertEquals(emptyList<String>(), app.fileList().toList())
        // Even after onCreate runs a second time, exactly one receiver listens for screen-off.
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) })
    }

    @Test
    fun serverBaseUrlAndHost() {
        val app = PrilavikOne.instance
        PrilavikOne.serverBaseUrl = null // nothing stored: the app's own default
        val default = app.getString(R.string.app_baseurl)
        assertEquals(default, PrilavikOne.serverBaseUrl)
        // The host is parsed from the default URL.
        assertEquals(URL(default).host, PrilavikOne.getServerHost())

        TestBackend.signIn()
        // Points the app at the test server's own port.
        val other = "http://localhost:${TestBackend.server.port()}/"
        PrilavikOne.serverBaseUrl = other
        assertEquals("localhost", PrilavikOne.getServerHost())
        // The setter stores the URL under ServerBaseUrl.
        assertEquals(other, AppPreferences.getString("ServerBaseUrl", null))
        val log = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        // The log screen shows the URL that is currently set.
        assertEquals(other, log.findViewById<TextView>(R.id.server_url).text.toString())

        assertNotNull(Token.getSecurityToken())
        PrilavikOne.serverBaseUrl = "" // no server: the session ends
        assertNull(Token.getSecurityToken())
    }
}
