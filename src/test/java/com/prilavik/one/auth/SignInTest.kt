/*
 * Tests of the full sign-in on the server's web page and what follows it. They cover the HTTP-auth
 * and SSL-error dialogs of the web client, the terms screen (failure, retry, rotation, acceptance
 * and cancel) and the change-password page. Signing in works by handing the server's JSON result
 * to the page's JavaScript bridge through signInOnPage. Robolectric's WebView only records the
 * URLs it is given, so page fetches those URLs again to check their HTML.
 */
package com.prilavik.one.auth

import android.content.DialogInterface.BUTTON_POSITIVE
import android.net.http.*
import android.view.View
import android.webkit.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.activities.ChangePasswordActivity
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.auth.view.ui.*
import com.prilavik.one.main.view.ui.MainActivity
import java.net.URL
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * Returns whatever dialog was shown last; if it is not an AlertDialog, the cast throws
     * ClassCastException.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun page(web: WebView) = URL(shadowOf(web).lastLoadedUrl).readText()

    @Test
    fun signedOutStartSignsInOnTheServerPage() {
        TestBackend.start()
        // With no session, starting MainActivity makes the app open the sign-in screen.
        Token.clearSession()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val auth = nextAuthScreen()
        // The server page that was loaded must be the sign-in form with its password field.
        assertTrue(page(auth.findViewById(R.id.webBrowser)).contains("id=\"password\""))
        auth.signInOnPage("clara")
        until { auth.isFinishing }
        // The backend maps each issued token to a user name, so the stored token must map to the
        // user who signed in.
        assertEquals("clara", TestBackend.server.tokens[Token.getSecurityToken()])
        assertEquals(true, AuthPreferences.loggedIn.value)
        assertFalse(main.isFinishing)
    }

    @Test
    fun httpAuthAndSslErrorDialogs() {
        TestBackend.start()
        val auth = authScreen()
        val web = auth.findViewById<WebView>(R.id.webBrowser)
        val client = shadowOf(web).webViewClient
        var answer: String? = null
        client.onReceivedHttpAuthRequest(web, object : HttpAuthHandler() {
            override fun proceed(user: String, password: String) { answer = "$user:$password" }
        }, "host", "realm")
        (dialog().window!!.decorView.touchables.filterIsInstance<EditText>()).forEachIndexed { i, f -> f.setText("ab"[i].toString()) }
        dialog().getButton(BUTTON_POSITIVE).performClick()
        until { answer == "a:b" }

        // This handler only records cancel, so the test can see that the connection was refused.
        val ssl = object : SslErrorHandler() { var cancelled = false; override fun cancel() { cancelled = true } }
        client.onReceivedSslError(web, ssl, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, TestBackend.server.baseUrl() + "account/signin/?id=anna"))
        // The dialog message names the SSL error type.
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains("SSL_UNTRUSTED"))
        // Confirming the SSL dialog cancels the load and ends the screen.
        dialog().getButton(BUTTON_POSITIVE).performClick()
        until { ssl.cancelled && auth.isFinishing }
    }

    @Test
    fun termsLoadOnRetryAndAreAccepted() {
        TestBackend.start()
        // remove returns the removed terms, so they can be put back before the retry.
        val terms = account.remove("terms") // the server fails to answer the terms
        val screen = Robolectric.buildActivity(AuthenticateActivity::class.java).setup()
        screen.get().signInOnPage("ben")
        until { screen.get().findViewById<View>(R.id.terms_error)?.isShown == true }
        account.put("terms", terms)
        screen.get().findViewById<View>(R.id.retry_button).performClick()
        until { screen.get().findViewById<TextView>(R.id.terms_text).text.contains("Keep your PIN") }
        // recreate acts like a configuration change: the new activity must show the loaded terms
        // again without another retry.
        val auth = screen.recreate().get() // turned while the terms show
        until { auth.findViewById<TextView>(R.id.terms_text)?.text?.contains("Keep your PIN") == true }
        auth.findViewById<View>(R.id.accept_button).performClick()
        until { auth.shown is PinRegistrationFragment }
        // Accepting records the terms version, 3, for this user in the backend's account state.
        assertEquals(3, account.getJSONObject("acceptedTerms").getJSONObject("ben").getInt("version"))
    }

    @Test
    fun cancellingTheTermsEndsTheFlow() {
        TestBackend.start()
        val auth = authScreen().apply { signInOnPage("ben") }
        until { auth.findViewById<TextView>(R.id.terms_text)?.text?.isNotEmpty() == true }
        auth.findViewById<View>(R.id.cancel_button).performClick()
        until { auth.isFinishing }
    }

    @Test
    fun changePasswordOpensTheServerPageOfTheUser() {
        TestBackend.start()
        authScreen().apply { signInOnPage("clara"); until { isFinishing } } // the user id comes with the settings
        // The screen is built only after sign-in finished, because the page it loads depends on
        // the signed-in user.
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        assertTrue(page(screen.findViewById(R.id.change_password_web_view)).contains("value=\"clara@prilavik.example\""))
    }
}
