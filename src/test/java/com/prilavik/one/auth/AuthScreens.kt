package com.prilavik.one.auth

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.EditText
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.auth.view.ui.AuthenticateFragment
import com.prilavik.one.utils.AppPreferences
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The stand-in's users (data/account.json) and their passwords. */
internal val passwords = mapOf("anna" to "anna-secret-1", "ben" to "ben-secret-2", "clara" to "clara-secret-3")

/** Runs the main looper, its clock going on too (animations, bindings, delays), until [done] holds. */
internal fun until(done: () -> Boolean) =
    assertTrue(TestBackend.await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() })

/** The sign-in screen as AuthFlow starts it, or the screen [intent] starts. */
internal fun authScreen(intent: Intent = Intent(PrilavikOne.instance, AuthenticateActivity::class.java)) =
    Robolectric.buildActivity(AuthenticateActivity::class.java, intent).setup().get()

/** [user] signed in, PIN 1234 stored: the unlock screen as AuthFlow opens it for a locked token. */
internal fun unlockScreen(user: String = "anna"): AuthenticateActivity {
    TestBackend.signIn(user, passwords.getValue(user))
    AppPreferences.edit().putString(AuthenticateActivity.PREF_KEY_PIN, "1234").apply()
    return authScreen(Intent(PrilavikOne.instance, AuthenticateActivity::class.java).putExtra(AuthenticateActivity.EXTRA_PIN_TOUCH_AUTH, true))
}

internal val AuthenticateActivity.shown get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

internal fun AuthenticateActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** The browser engine's part: [user] signs in on the stand-in's page, whose script hands its result to `external.notify`. */
internal fun AuthenticateActivity.signInOnPage(user: String) {
    val bridge = shadowOf(findViewById<WebView>(R.id.webBrowser)).getJavascriptInterface("external") as AuthenticateFragment.JsBridge
    val json = TestBackend.signInJson(user, passwords.getValue(user))
    thread { bridge.notify(json) }.join()
}
