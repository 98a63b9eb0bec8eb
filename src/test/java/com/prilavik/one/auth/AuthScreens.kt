/*
 * Shared helpers for the auth tests: they sign test users in against TestBackend, build
 * AuthenticateActivity the way the app would start it, and drive the main looper until a screen
 * reaches an expected state. A test usually calls signIn or unlockScreen first, then authScreen or
 * nextAuthScreen, then steps through the fragments with type and until. The passwords map is the
 * only source of the test users' credentials, so signIn and signInOnPage throw
 * NoSuchElementException for any name it lacks.
 */
package com.prilavik.one.auth

import android.content.Intent
import android.os.Looper
import android.webkit.*
import android.widget.*
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.auth.view.ui.*
import com.prilavik.one.utils.AppPreferences
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

private val passwords = mapOf("anna" to "anna-secret-1", "ben" to "ben-secret-2", "clara" to "clara-secret-3")

/**
 * This is the live account object of the backend's state, so a test that edits it changes what the
 * server answers next.
 */
internal val account get() = TestBackend.server.state.getJSONObject("account")

internal fun signIn(name: String) = TestBackend.signIn(name, passwords.getValue(name))

/** Runs the main looper, its clock going on too (animations, bindings, delays), until [done] holds. */
internal fun until(done: () -> Boolean) =
    assertTrue(TestBackend.await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() })

/** The sign-in screen as AuthFlow starts it (or as [intent] starts it). */
internal fun authScreen(intent: Intent = Intent(PrilavikOne.instance, AuthenticateActivity::class.java)) =
    Robolectric.buildActivity(AuthenticateActivity::class.java, intent).setup().get()

/** The screen that the app's next started intent (AuthFlow's) opens. */
internal fun nextAuthScreen(): AuthenticateActivity {
    var intent: Intent? = null
    // nextStartedActivity removes the intent from the queue, so the also block has to keep it
    // before the loop ends.
    until { shadowOf(PrilavikOne.instance).nextStartedActivity?.also { intent = it } != null }
    // The intent is non-null here because until fails the test whenever the condition never holds.
    return authScreen(intent!!)
}

/** anna signed in with PIN 1234: the unlock screen as AuthFlow opens it for a locked token. */
internal fun unlockScreen(): AuthenticateActivity {
    signIn("anna")
    AppPreferences.edit().putString(AuthenticateActivity.PREF_KEY_PIN, "1234").apply()
    return authScreen(Intent(PrilavikOne.instance, AuthenticateActivity::class.java).putExtra(AuthenticateActivity.EXTRA_PIN_TOUCH_AUTH, true))
}

internal val AuthenticateActivity.shown get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

internal fun AuthenticateActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** The browser engine's part: [name] signs in on the stand-in's page, whose script hands its result to `external.notify`. */
internal fun AuthenticateActivity.signInOnPage(name: String) {
    val bridge = shadowOf(findViewById<WebView>(R.id.webBrowser)).getJavascriptInterface("external") as AuthenticateFragment.JsBridge
    val json = TestBackend.signInJson(name, passwords.getValue(name))
    // JavaScript bridge calls reach the app off the main thread, so notify runs on its own thread
    // and join waits for it. Any work it posts is then run by the main looper, which until drives.
    thread { bridge.notify(json) }.join()
}
