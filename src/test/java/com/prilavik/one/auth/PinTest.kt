/*
 * Robolectric tests of the PIN lock. They cover choosing and confirming a PIN with fingerprint
 * enrolment, the unlock screen after the app locked in the background, the fingerprint lockout
 * countdown, the fall-back to a full sign-in, and signing out from the unlock screen. Each test
 * first sets AppPreferences and the TestBackend state, then builds the screen with the AuthScreens
 * helpers. It drives the screen by typing into fields and advancing the main looper with until or
 * passTime, and it watches fragment changes through the shown extension.
 */
package com.prilavik.one.auth

import android.Manifest
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.TestBackend
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.auth.view.ui.AuthenticateActivity.Companion.PREF_KEY_FINGERPRINT_ENABLED
import com.prilavik.one.auth.view.ui.AuthenticateActivity.Companion.PREF_KEY_PIN
import com.prilavik.one.auth.view.ui.*
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.TokenStatus
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PinTest {
    private val app get() = PrilavikOne.instance

    /**
     * Declares the fingerprint feature and makes the shadow manager report hardware and one
     * enrolled fingerprint. It returns the shadow so a test can report successes and failures.
     */
    private fun fingerprintSensor() = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java)).apply {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        setIsHardwareDetected(true)
        setDefaultFingerprints(1)
    }

    /**
     * Moves the main looper's clock forward by whole seconds, which runs countdown ticks that were
     * posted with delays.
     */
    private fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun pinIsChosenConfirmedAndFingerprintEnabled() {
        fingerprintSensor()
        TestBackend.start()
        // Both keys are removed so the flow starts with no PIN and goes through registration.
        AppPreferences.edit().remove(PREF_KEY_PIN).remove(PREF_KEY_FINGERPRINT_ENABLED).apply()
        val auth = authScreen().apply { signInOnPage("anna") }
        // The loop runs two rounds. In the first, confirming with 4321 fails and the flow returns
        // to choosing a PIN. In the second, the PIN is chosen again and confirmation is left to
        // the steps after the loop.
        repeat(2) {
            until { auth.shown is PinRegistrationFragment }
            // Each digit field gets its index plus one, so the chosen PIN is 1234.
            listOf(R.id.first_digit, R.id.second_digit, R.id.third_digit, R.id.fourth_digit).forEachIndexed { i, id -> auth.type(id, "${i + 1}") }
            until { auth.shown is PinConfirmFragment }
            if (it == 0) auth.type(R.id.pin_confirm, "4321") // a mismatch: the error, and back to choosing
        }
        assertEquals(app.getString(R.string.pin_confirm_failed), ShadowToast.getTextOfLatestToast())
        auth.type(R.id.pin_confirm, "1234")
        // Robolectric only records the permission request, so the test answers it itself with a
        // grant on the next line.
        until { shadowOf(auth).lastRequestedPermission?.requestCode == AuthenticateActivity.REQUEST_CODE_FINGERPRINT }
        auth.onRequestPermissionsResult(AuthenticateActivity.REQUEST_CODE_FINGERPRINT, arrayOf(Manifest.permission.USE_FINGERPRINT), intArrayOf(PackageManager.PERMISSION_GRANTED))
        until { auth.shown is FingerprintRegisterFragment }
        auth.findViewById<View>(R.id.button_enable).performClick()
        until { auth.isFinishing }
        assertEquals("1234", AppPreferences.getString(PREF_KEY_PIN, null))
        assertTrue(AppPreferences.getBoolean(PREF_KEY_FINGERPRINT_ENABLED, false))
    }

    @Test
    fun lockedAppAsksForThePinAfterTheScreenWasOff() {
        signIn("clara")
        AppPreferences.edit().putString(PREF_KEY_PIN, "1234").apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().pause().resume()
        // The edit changes only the backend's account state; the following signIn issues a token
        // under the new limit.
        account.getJSONObject("users").getJSONObject("clara").put("contentAccessAllowedFor", 1)
        signIn("clara") // now content locks after 1 s without network use
        until { Token.getTokenStatus() == TokenStatus.Locked }
        // Here the screen-off broadcast is what moves the app to the background; the test waits
        // for isBackgrounded before resuming MainActivity.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        until { PrilavikOne.isBackgrounded }
        // Resuming MainActivity with a locked token makes the app start the unlock screen, which
        // nextAuthScreen then builds.
        main.pause().resume()
        val auth = nextAuthScreen()
        assertTrue(auth.shown is PinTouchAuthenticateFragment)
        auth.onBackPressed()
        assertFalse(auth.isFinishing) // back cannot skip the lock
        auth.type(R.id.pin_confirm, "1111")
        // No looper idling happens between typing and this check, so typing the wrong PIN starts
        // the shake at once.
        assertNotNull(auth.findViewById<View>(R.id.pin_container).animation) // a wrong PIN shakes
        auth.type(R.id.pin_confirm, "1234")
        until { auth.isFinishing }
        // The loggedIn value must read true again after the unlock.
        assertEquals(true, AuthPreferences.loggedIn.value)
        assertFalse(main.get().isFinishing)
    }

    @Test
    fun fingerprintUnlocksAfterTheLockoutCountdown() {
        val sensor = fingerprintSensor()
        AppPreferences.edit().putBoolean(PREF_KEY_FINGERPRINT_ENABLED, true).apply()
        val auth = unlockScreen()
        val locked = auth.findViewById<TextView>(R.id.touch_locked_text)
        // The test waits for the fingerprint dialog, so the app has started listening before any
        // failures are reported.
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Five failed attempts start a lockout, which shows as a one-minute countdown.
        repeat(5) { sensor.authenticationFails() }
        assertEquals("1:00", locked.text.toString())
        passTime(5)
        assertEquals("0:55", locked.text.toString())
        // After 5 + 56 = 61 seconds the minute is over, so the countdown text is hidden.
        passTime(56)
        assertEquals(View.GONE, locked.visibility)
        // Tapping the icon starts a new fingerprint request, which the success on the next line
        // completes.
        auth.findViewById<View>(R.id.touch_icon).performClick()
        sensor.authenticationSucceeds()
        until { auth.isFinishing }
    }

    @Test
    fun tooManyWrongPinsOrAForgottenPinLeadToAFullSignIn() {
        var auth = unlockScreen()
        // Five wrong PINs in a row: the fifth ends the unlock, and the token and the stored PIN
        // are dropped.
        listOf("1111", "2222", "3333", "4444", "5555").forEach { auth.type(R.id.pin_confirm, it) }
        until { auth.shown is AuthenticateFragment }
        assertEquals("Entered incorrect pin too often. Please re-authenticate.", ShadowToast.getTextOfLatestToast())
        assertNull(Token.getSecurityToken())
        assertFalse(AppPreferences.contains(PREF_KEY_PIN))
        // The screen is built again because unlockScreen signs in and stores the PIN anew.
        auth = unlockScreen()
        auth.findViewById<View>(R.id.forgot_pin).performClick()
        // The test waits for both the sign-in fragment and the removal of the stored PIN.
        until { auth.shown is AuthenticateFragment && !AppPreferences.contains(PREF_KEY_PIN) }
    }

    @Test
    fun signOutFromTheUnlockScreenResetsEverything() {
        val auth = unlockScreen()
        // The first ImageButton in the toolbar is the sign-out action.
        auth.findViewById<ViewGroup>(R.id.toolbar).children.first { it is ImageButton }.performClick()
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        until { auth.isFinishing }
        assertNull(Token.getSecurityToken())
        assertFalse(AppPreferences.contains(PREF_KEY_PIN))
        // Signing out also sets the server address back to the app's built-in base URL.
        assertEquals(app.getString(R.string.app_baseurl), PrilavikOne.serverBaseUrl)
        // After signing out, the app starts MainActivity.
        assertEquals(MainActivity::class.java.name, TestBackend.nextStarted(auth)?.component?.className)
    }
}
