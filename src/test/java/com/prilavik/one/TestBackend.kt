/*
 * Shares one StubServer across all tests in a JVM and replays the app's sign-in against it. The
 * steps are: post the form, take the JSON result out of the returned page, parse the token and set
 * the signed-in flag. await lets Robolectric tests wait for results from background threads by
 * idling the main looper in a loop.
 */
package com.prilavik.one

import android.app.Activity
import android.os.Looper
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.stubs.StubServer
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The tests' side of the stand-in server: starts it, points the app at it and signs a user in as the sign-in page does. */
object TestBackend {

    /** The stand-in server, started once per test JVM on a free port of 127.0.0.1. */
    val server: StubServer by lazy { StubServer.start(0) }

    /** Points the app's server base URL at the stand-in; returns the server. */
    fun start(): StubServer = server.also { PrilavikOne.serverBaseUrl = it.baseUrl() }

    /** Posts the sign-in page's form; returns the JSON that the answer page hands to `external.notify`. */
    fun signInJson(user: String = "anna", password: String = "anna-secret-1"): String {
        // The fields are URL-encoded, so characters such as & or = in a name cannot split the
        // form.
        val form = "username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
        val page = post("account/signin", form, "application/x-www-form-urlencoded")
        // Takes the text between "var result = " and the ";" before a line break, then turns the
        // script escape <\/ back into </.
        return Regex("var result = (.*);\\n").find(page)?.groupValues?.get(1)?.replace("<\\/", "</")
            ?: error("no sign-in result in: $page")
    }

    /** Signs [user] in: the token from the stand-in's sign-in page is kept as the app keeps it. */
    fun signIn(user: String = "anna", password: String = "anna-secret-1") {
        // start() runs first, so the token request and every later app call use this server's
        // address.
        start()
        Token.parseJsonToken(signInJson(user, password))
        AuthPreferences.setLoggedIn(true)
    }

    fun post(path: String, body: String, type: String): String {
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", type)
        c.outputStream.use { it.write(body.toByteArray()) }
        // A status of 400 or above reads the error stream, so a failed request returns its body
        // instead of throwing.
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    /** Runs the main looper until [done] holds (the app's work runs on background threads too), at most [ms]. */
    fun await(ms: Long = 10_000, done: () -> Boolean): Boolean {
        // The deadline is wall-clock time. Each round idles the looper, checks the condition, then
        // sleeps 20 ms.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        // A final idle and check after the deadline, so work posted during the last sleep still
        // counts.
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** The next activity [from] started, or null. */
    fun nextStarted(from: Activity) = shadowOf(from).nextStartedActivity
}
