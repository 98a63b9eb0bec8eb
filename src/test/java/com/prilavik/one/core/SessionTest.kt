/*
 * Tests session handling around MainActivity: checking sign-in again after the screen turns off,
 * the headers sent with backend calls, notices raised on a worker thread, and the reset done by
 * sign-out. startMain signs in and then builds MainActivity. started drains every Intent an
 * activity has started, idle runs pending main-thread work, and texts collects the text of every
 * TextView in a view tree.
 */
package com.prilavik.one.core

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.database.DatabaseUtils
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.common.dialogs.DialogManager
import com.prilavik.one.common.notification.ErrorNotifier
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.preferences.view.ui.PreferencesActivity
import com.prilavik.one.storage.database.AppDatabase
import com.prilavik.one.model.SnackMessage
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.ToastUtils
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private fun startMain() = TestBackend.signIn().let { Robolectric.buildActivity(MainActivity::class.java).setup() }

    /**
     * generateSequence stops at the first null, so one call drains every pending Intent and a
     * later call sees only newer ones.
     */
    private fun started(a: Activity) = generateSequence { shadowOf(a).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

    /**
     * Work posted to the main thread runs only when the looper is idled, so each step that posts
     * work is followed by idle.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Walks the tree depth-first; leaves that are not TextViews add nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun screenOffMakesTheCurrentActivityCheckSignInAgain() {
        val main = startMain() // its first resume counts as coming back from the background
        // Clearing the session while in the foreground must not send the user to sign-in.
        Token.clearSession(); idle()
        assertFalse(AuthenticateActivity::class.java.name in started(main.get()))
        // The screen-off broadcast marks the app as backgrounded, so the next resume checks the
        // session again.
        PrilavikOne.instance.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); idle()
        assertTrue(PrilavikOne.isBackgrounded)
        // This resume finds no session and starts AuthenticateActivity.
        main.pause().resume(); idle()
        assertTrue(AuthenticateActivity::class.java.name in started(main.get()))
    }

    @Test
    fun backendCallCarriesTokenAndHeaders() {
        // The request count is taken first, so only requests made by this test are searched.
        val from = TestBackend.server.requests.size
        val before = System.currentTimeMillis()
        startMain()
        var req: com.prilavik.one.stubs.StubServer.Request? = null
        // The newest request sent for the signed-in user is kept in req, so its headers can be
        // checked.
        assertTrue(TestBackend.await { TestBackend.server.requests.drop(from).lastOrNull { it.user == "anna" }?.also { req = it } != null })
        val r = req!!
        assertEquals("Bearer ${Token.getSecurityToken()}", r.header("Authorization"))
        assertEquals(PrilavikOne.versionName, r.header("X-Prilavik-MobileClient-Version"))
        assertEquals(Locale.getDefault().toLanguageTag(), r.header("Accept-Language"))
        assertEquals("1", r.header("UserDeviceType"))
        // The offset is sent in minutes, for example 7,200,000 ms at UTC+2 / 60,000 = 120.
        assertEquals((TimeZone.getDefault().getOffset(before) / 60_000).toString(), r.header("X-Prilavik-UtcOffset"))
        // Each backend call stores its access time, so the value is at least the time taken before
        // start.
        assertTrue(AppPreferences.getLong("NetworkAccessTime", 0) >= before)
    }

    @Test
    fun noticesFromABackgroundThread() {
        val main = startMain().get()
        val answers = mutableListOf<String>()
        // All three notices are raised off the main thread; join makes sure they were all
        // requested before the looper runs.
        thread {
            ToastUtils.show(main, "Saved for later")
            DialogManager.showError(R.string.error_dialog_title, R.string.error_server_request, R.string.yes_text,
                { answers += "yes" }, R.string.no_text, { answers += "no" }, { answers += "cancel" })
            ErrorNotifier.show(SnackMessage("No connection", Snackbar.LENGTH_INDEFINITE, {}, "Retry", {}))
        }.join()
        // Nothing is shown until the main looper runs the work that was posted.
        idle()
        assertEquals("Saved for later", ShadowToast.getTextOfLatestToast())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.error_server_request), dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        // Pressing the positive button runs only the yes callback, never the no or cancel one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf("yes"), answers)
        // The snackbar text is searched for anywhere in the window's view tree.
        assertTrue("No connection" in texts(main.window.decorView))
    }

    @Test
    fun signOutResetsEverything() {
        TestBackend.signIn()
        AppPreferences.edit().putLong("AppUsageReporting_Total", 5_000).apply() // use not yet reported
        val db = AppDatabase.getInstance().writableDatabase
        // A row in the data table that sign-out must remove.
        db.execSQL("INSERT INTO ${AppDatabase.TABLE_DATA} VALUES ('demo', 'k', 'v')")
        val prefs = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        // idle lets the confirmation dialog appear before the test reads it.
        prefs.findViewById<View>(R.id.logout).performClick(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var next: Intent? = null
        // Sign-out finishes asynchronously, so the test waits for the restart Intent.
        assertTrue(TestBackend.await { TestBackend.nextStarted(prefs)?.also { next = it } != null })
        assertEquals(MainActivity::class.java.name, next!!.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK makes the restarted main screen replace the whole task.
        assertTrue(next!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val sessions = TestBackend.server.state.getJSONObject("usage").getJSONArray("sessions")
        // The 5,000 stored above must be reported before the session ends, as at least 5 elapsed
        // seconds.
        assertTrue((0 until sessions.length()).map { sessions.getJSONObject(it) }
            .any { it.getString("User") == "anna" && it.getInt("EllapsedSeconds") >= 5 })
        // The token, its stored copy, the custom server URL, the cached data and the login flag
        // must all be reset.
        assertNull(Token.getSecurityToken())
        assertFalse(AppPreferences.contains("BinarySecurityToken"))
        assertEquals(PrilavikOne.instance.getString(R.string.app_baseurl), PrilavikOne.serverBaseUrl)
        assertEquals(0L, DatabaseUtils.queryNumEntries(db, AppDatabase.TABLE_DATA))
        assertEquals(false, AuthPreferences.loggedIn.value)
    }
}
