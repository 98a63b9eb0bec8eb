package com.prilavik.one.auth

import android.content.DialogInterface
import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.activities.ChangePasswordActivity
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.auth.view.ui.PinRegistrationFragment
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.utils.TokenStatus
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val account get() = TestBackend.server.state.getJSONObject("account")

    private fun edits(v: View): List<EditText> =
        if (v is EditText) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { edits(g.getChildAt(it)) } }.orEmpty()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun signedOutStartSignsInOnTheServerPage() {
        TestBackend.start()
        Token.clearSession()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var intent: Intent? = null
        until { TestBackend.nextStarted(main)?.also { intent = it } != null }
        val auth = authScreen(intent!!)
        val page = URL(shadowOf(auth.findViewById<WebView>(R.id.webBrowser)).lastLoadedUrl).readText()
        assertTrue(page.contains("id=\"password\""))
        auth.signInOnPage("clara")
        until { auth.isFinishing }
        assertEquals(TokenStatus.Valid, Token.getTokenStatus())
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
        edits(dialog().window!!.decorView).forEachIndexed { i, field -> field.setText(listOf("anna", "pw")[i]) }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { answer == "anna:pw" }

        val ssl = object : SslErrorHandler() { var cancelled = false; override fun cancel() { cancelled = true } }
        client.onReceivedSslError(web, ssl, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, TestBackend.server.baseUrl() + "account/signin/?id=anna"))
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains("SSL_UNTRUSTED"))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { ssl.cancelled && auth.isFinishing }
    }

    @Test
    fun termsLoadOnRetryAndAreAccepted() {
        TestBackend.start()
        val terms = account.remove("terms") // the server fails to answer the terms
        val auth = authScreen().apply { signInOnPage("ben") }
        until { auth.findViewById<View>(R.id.terms_error)?.isShown == true }
        account.put("terms", terms)
        auth.findViewById<View>(R.id.retry_button).performClick()
        until { auth.findViewById<TextView>(R.id.terms_text).text.contains("Keep your PIN") }
        auth.findViewById<View>(R.id.accept_button).performClick()
        until { auth.shown is PinRegistrationFragment }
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
        authScreen().apply { signInOnPage("clara"); until { isFinishing } }
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        val page = URL(shadowOf(screen.findViewById<WebView>(R.id.change_password_web_view)).lastLoadedUrl).readText()
        assertTrue(page.contains("value=\"clara@prilavik.example\"") && page.contains("newPassword"))
    }
}
