/*
 * Robolectric tests drive PreferencesActivity against TestBackend's server, whose JSON state the
 * tests both seed and read back to check what the screen sent. Each test signs in through open(),
 * clicks views by id, and uses wait to run the main looper until the screen or the server state
 * reaches the expected value. Dialog checks always read the most recent dialog Robolectric
 * recorded, so a test must answer or dismiss one dialog before it checks the next. Launched
 * screens are read one per call from TestBackend.nextStarted, and a null result is treated as
 * nothing launched.
 */
package com.prilavik.one.preferences

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.DatabaseUtils
import android.hardware.fingerprint.FingerprintManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.activities.ChangePasswordActivity
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.preferences.view.ui.PreferencesActivity
import com.prilavik.one.storage.database.AppDatabase
import com.prilavik.one.utils.AppPreferences
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The Robolectric runner shadows views, dialogs, the package manager and the fingerprint service
 * inside the JVM, so each test can fake device features.
 */
@RunWith(RobolectricTestRunner::class)
class PreferencesTest {

    /**
     * This is a getter, so it is read on every access and sees changes the screen sent since the
     * test began; getJSONObject throws if the key is absent, as it briefly is in the first test.
     */
    private val prefs get() = TestBackend.server.state.getJSONObject("preferences")

    /**
     * Signing in must come before the activity is built, because setup() runs the full create,
     * start and resume sequence and the screen loads right away.
     */
    private fun open(): PreferencesActivity {
        TestBackend.signIn()
        return Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
    }

    /** Waits for [cond], letting the clock run (frames, animations) meanwhile. */
    private fun wait(cond: () -> Boolean) = assertTrue(TestBackend.await { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); cond() })

    /**
     * The always-true wait still idles the looper once for 50 ms, so work posted by the click
     * handler runs before the next assertion.
     */
    private fun PreferencesActivity.click(id: Int) { findViewById<View>(id).performClick(); wait { true } }
    /**
     * This returns null when the view is not in the current layout, so a wait on it keeps retrying
     * instead of throwing.
     */
    private fun PreferencesActivity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()
    private fun PreferencesActivity.sw(id: Int) = findViewById<Switch>(id)
    /**
     * This throws if no dialog was shown or the latest one is not an AlertDialog; inside wait
     * conditions, message() is the non-throwing form.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun screenShowsVersionAccountsFingerprintRowAndRetriesAFailedLoad() {
        // The server has to be running before its state is edited below.
        TestBackend.start()
        AppPreferences.edit().putBoolean("com.prilavik.one.PREF_KEY_FINGERPRINT_ENABLED", false).apply()
        // Removing the preferences object makes the first load fail so the retry row appears; the
        // removed value is kept and put back before Retry is tapped.
        val data = TestBackend.server.state.remove("preferences")
        val a = open()
        wait { a.findViewById<View>(R.id.retry_row).visibility == View.VISIBLE }
        TestBackend.server.state.put("preferences", data)
        a.click(R.id.retry)
        // Both conditions go in one wait: the account count only appears after the reload
        // succeeds, and the retry row must be gone by then.
        wait { a.text(R.id.accounts) == "Accounts (3)" && a.findViewById<View>(R.id.retry_row).visibility == View.GONE }
        assertEquals("Version 3.30", a.text(R.id.tv_version))
        // With the fingerprint preference off, the security row is expected to stay hidden; the
        // next test shows it once the preference is on.
        assertEquals(View.GONE, a.findViewById<View>(R.id.security).visibility)
    }

    @Test
    fun securityTogglesFingerprintOnlyWhenTheDeviceCanAndOpensChangePassword() {
        val a = open()
        // load runs in a coroutine, so the test waits on touchAuthEnabled instead of assuming it
        // is set when launch returns.
        GlobalScope.launch { AuthPreferences.load() }
        wait { AuthPreferences.touchAuthEnabled.value == true }
        // The fingerprint switch sits behind the accounts row; before the device reports
        // fingerprint hardware, it must be disabled.
        a.click(R.id.accounts)
        assertFalse(a.sw(R.id.toggle_fingerprint).isEnabled)
        a.onBackPressed(); wait { true }
        // Both the system feature and a detected sensor with one enrolled fingerprint are set; the
        // switch is expected to be enabled only after both.
        shadowOf(a.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(a.getSystemService(FingerprintManager::class.java)).apply { setIsHardwareDetected(true); setDefaultFingerprints(1) }
        a.click(R.id.accounts)
        a.sw(R.id.toggle_fingerprint).apply { assertTrue(isEnabled); performClick() }
        // Clicking the enabled switch is expected to write the fingerprint preference key as true.
        assertTrue(AppPreferences.getBoolean("com.prilavik.one.PREF_KEY_FINGERPRINT_ENABLED", false))
        a.click(R.id.change_password)
        assertEquals(ChangePasswordActivity::class.java.name, TestBackend.nextStarted(a)?.component?.className)
        a.onBackPressed(); wait { true }
        // Once fingerprint is on, the security row on the main list becomes visible and opens the
        // same switch, now checked.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.security).visibility)
        a.click(R.id.security)
        assertTrue(a.sw(R.id.toggle_fingerprint).isChecked)
    }

    @Test
    fun backendSystemsListDetailAndSavedCredentials() {
        val a = open()
        a.click(R.id.backend_systems)
        val list = a.findViewById<RecyclerView>(R.id.backend_systems_list)
        // Rows appear only after the list's data arrives, so the test waits for three attached
        // children before it reads any of them.
        wait { list.childCount == 3 }
        assertEquals("anna.berg", list.getChildAt(1).findViewById<TextView>(R.id.backend_system_user).text.toString())
        // Tapping the first row opens its detail, which is expected to name the ERP system.
        list.getChildAt(0).performClick(); wait { true }
        assertEquals("ERP", a.text(R.id.backend_system_name))
        a.findViewById<EditText>(R.id.backend_system_username).setText("anna.berg")
        a.findViewById<EditText>(R.id.backend_system_password).setText("wrong")
        a.click(R.id.backend_system_save)
        // With a wrong password the server refuses and an error dialog names the system; it is
        // dismissed so the next message() reads the success dialog.
        wait { message() == "The user name or password is not valid for ERP." }
        dialog().dismiss()
        a.findViewById<EditText>(R.id.backend_system_password).setText("erp-Secret1")
        a.click(R.id.backend_system_save)
        wait { message() == "Your log-in details were saved." }
        // The saved login is stored under the signed-in user's key, then the system's key, and
        // holds the user name that was entered.
        assertEquals("anna.berg", prefs.getJSONObject("savedLogins").getJSONObject("anna").getString("erp"))
    }

    @Test
    fun pushSwitchesChangeTheServerAndStay() {
        // This reads one subscription flag for the signed-in user; optJSONObject and opt give null
        // while nothing is stored yet, so the waits simply keep retrying.
        fun sub(key: String) = prefs.getJSONObject("subscriptions").optJSONObject("anna")?.opt(key)
        fun show(a: PreferencesActivity) = a.click(R.id.push_settings)
        val a = open().also(::show)
        // sw_push is read null-safely because the push section may not be inflated yet; the
        // defaults are all on except mentions.
        wait { a.sw(R.id.sw_push)?.isChecked == true && a.sw(R.id.sw_push_comment).isChecked && a.sw(R.id.sw_push_chat).isChecked }
        assertFalse(a.sw(R.id.push_mention).isChecked)
        // Three clicks turn mention on and chat and comment off; each change is expected on the
        // server under its own key.
        listOf(R.id.push_mention, R.id.sw_push_chat, R.id.sw_push_comment).forEach { a.click(it) }
        wait { sub("Mention") == true && sub("ChatMessage") == false && sub("CommentOnMyCard") == false }
        // Turning the master switch off stores Default as false and disables the dependent
        // switches.
        a.click(R.id.sw_push)
        wait { sub("Default") == false && !a.sw(R.id.sw_push_comment).isEnabled }
        // A second activity rebuilt from server data shows the same state, so the changes
        // persisted beyond the first screen.
        val b = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get().also(::show)
        wait { b.sw(R.id.push_mention)?.isChecked == true && !b.sw(R.id.sw_push).isChecked }
        assertFalse(b.sw(R.id.sw_push_chat).isChecked || b.sw(R.id.sw_push_comment).isChecked)
    }

    @Test
    fun supportMailAppSettingsPrivacyAndLicences() {
        val a = open()
        // The screen must finish loading before the buttons below are used.
        wait { a.text(R.id.accounts) == "Accounts (3)" }
        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        // This registers a component that handles mailto VIEW intents, so the support button finds
        // a mail app to launch.
        shadowOf(a.packageManager).apply {
            addActivityIfNotPresent(mail)
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        }
        a.click(R.id.contact_support)
        assertEquals("mailto:?to=support@prilavik.example&subject=Support request: Prilavik One", TestBackend.nextStarted(a)?.dataString)
        a.click(R.id.manage_app_settings)
        // The settings intent must target this app's own package through the package: scheme.
        TestBackend.nextStarted(a)!!.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:com.prilavik.one", it.dataString)
        }
        a.click(R.id.privacy_policy)
        assertEquals("https://www.prilavik.example/privacy", TestBackend.nextStarted(a)?.dataString)
        a.click(R.id.licenses)
        // Licences open a dialog in this screen instead of launching another activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun sendLogsAndThreeTapsOnTheVersionOpenTheLogViewer() {
        val a = open()
        a.click(R.id.send_logs)
        // Send logs goes through a chooser that wraps the actual send intent in EXTRA_INTENT.
        val chooser = TestBackend.nextStarted(a)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Server: " + TestBackend.server.baseUrl()))
        // Two taps on the version start nothing; only the third opens the log viewer, so the tap
        // count has to reach three.
        repeat(2) { a.click(R.id.tv_version) }
        assertNull(TestBackend.nextStarted(a))
        a.click(R.id.tv_version)
        assertEquals("com.prilavik.one.activities.LogActivity", TestBackend.nextStarted(a)?.component?.className)
    }

    @Test
    fun debugDeleteClearsTokensRefreshTimeDataAndImages() {
        val a = open()
        val db = AppDatabase.getInstance().writableDatabase
        // One row goes into each table the delete dialog clears; the values are arbitrary, since
        // only row counts are checked later.
        db.execSQL("INSERT INTO app_data VALUES ('demo', 'k', 'v')")
        db.execSQL("INSERT INTO offline_messages (path, body, created) VALUES ('chat/send', '{}', 1)")
        db.execSQL("INSERT INTO image_cache VALUES ('u', 'f', 1)")
        a.click(R.id.delete)
        val d = dialog()
        // This checks the first four items of the multi-choice list by position before confirming.
        repeat(4) { d.listView.performItemClick(null, it, it.toLong()) }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); wait { true }
        assertNull(Token.getSecurityToken())
        // Deleting sets the hub refresh time to about two hours ago; the 60 000 ms tolerance
        // covers the time between the click and this reading.
        val twoHoursAgo = java.util.Calendar.getInstance().timeInMillis - 2 * 3600_000
        assertEquals(twoHoursAgo.toDouble(), AppPreferences.getLong("com.prilavik.one.HUB_REFRESH_TIME", 0).toDouble(), 60_000.0)
        // All three seeded tables must be empty after the delete.
        listOf("app_data", "offline_messages", "image_cache").forEach { assertEquals(0L, DatabaseUtils.queryNumEntries(db, it)) }
    }

    @Test
    fun logOutAsksThenSignsOutAndResets() {
        val a = open()
        a.click(R.id.logout)
        // The first tap shows a confirmation, and its negative button must leave the security
        // token in place.
        wait { message() == a.getString(R.string.logout_confirm_dialog) }
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); wait { true }
        assertNotNull(Token.getSecurityToken())
        a.click(R.id.logout)
        // The second dialog is awaited by isShowing, because message() would still match the first
        // dialog's text.
        wait { ShadowDialog.getLatestDialog().isShowing }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var next: Intent? = null
        // Sign-out finishes asynchronously, so the started intent is captured inside the wait when
        // it first appears.
        wait { TestBackend.nextStarted(a)?.also { next = it } != null }
        assertTrue(Token.getSecurityToken() == null && AuthPreferences.loggedIn.value == false)
        assertFalse(AppPreferences.contains("ServerBaseUrl"))
        assertEquals(MainActivity::class.java.name, next!!.component?.className)
        // CLEAR_TASK makes the new MainActivity replace the whole task, so nothing from the
        // signed-in session stays on the back stack.
        assertTrue(next!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
