/*
 * Hosts the sign-in flow as a series of fragments in one container. Each fragment reports back
 * through onFragmentResult, which picks the next screen from the fragment's type, its success flag
 * and the auth preferences. onCreate chooses the first screen from the launch extra; later steps
 * can lead to terms, PIN registration and confirmation, PIN/touch authentication or fingerprint
 * registration. Fingerprint registration opens only after the USE_FINGERPRINT permission request
 * returns granted. Most paths end with AuthFlow.complete, some after finish().
 */
package com.prilavik.one.auth.view.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.prilavik.one.R
import com.prilavik.one.auth.AuthFlow
import com.prilavik.one.auth.dataaccess.checkUnlocked
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.common.ui.base.ActivityCallback
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class AuthenticateActivity : ActivityCallback(), FragmentResultListener,
    ActivityCallback.Listener {

    /**
     * Parent of both scopes, so cancelling it in onDestroy stops any coroutine still running in
     * either one.
     */
    private val job = Job()
    private val uiScope = CoroutineScope(Dispatchers.Main + job)
    private val ioScope = CoroutineScope(Dispatchers.IO + job)


    /**
     * Built on first use in onCreate and then set as the window background behind every fragment.
     */
    private val fragmentBackground: BitmapDrawable by lazy { ImageUtils.createScaledDrawable(this, R.drawable.pattern_blur) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // True only when the activity was launched with the PIN/touch extra, touch auth is on and
        // no PIN is stored yet.
        val requiresAuthentication = intent.hasExtra(EXTRA_PIN_TOUCH_AUTH) &&
                AuthPreferences.touchAuthEnabled.value == true &&
                !AppPreferences.contains(PREF_KEY_PIN)

        // Example: with the extra present, touch on and a PIN already stored, this is false, so
        // the PIN/touch screen opens. Without the extra, the authenticate screen always opens.
        val showAuthenticate = !intent.hasExtra(EXTRA_PIN_TOUCH_AUTH) || requiresAuthentication
        setContentView(R.layout.activity_authenticate)
        window.setBackgroundDrawable(fragmentBackground)
        supportFragmentManager.beginTransaction()
            .add(
                R.id.fragment_container,
                if (showAuthenticate) AuthenticateFragment.newInstance(true)
                else PinTouchAuthenticateFragment()
            )
            .commit()
    }

    /**
     * Only checks whether the key is present; the stored PIN value is not read here.
     */
    private fun isPinSet() =
        AppPreferences.contains(PREF_KEY_PIN)


    /**
     * Added to the back stack, so back returns to the previous screen and plays the reverse
     * animations.
     */
    private fun openPinRegistration() {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.activity_slide_in_from_right,
                R.anim.activity_slide_out_to_left,
                R.anim.activity_slide_in_from_left,
                R.anim.activity_slide_out_to_right
            )
            .replace(R.id.fragment_container, PinRegistrationFragment())
            .addToBackStack()
            .commit()
    }

    /**
     * Not added to the back stack, so back from the terms screen does not return to the screen it
     * replaced.
     */
    private fun showAuthentication(fullAuth: Boolean = true) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.activity_slide_in_from_right,
                R.anim.activity_slide_out_to_left,
                R.anim.activity_slide_in_from_left,
                R.anim.activity_slide_out_to_right
            )
            .replace(R.id.fragment_container, TermsFragment.newInstance(fullAuth))
            .commit()
    }

    override fun onFragmentResult(fragment: Fragment, success: Boolean, mode: Int) {
        Logger.log("${fragment.javaClass.simpleName} finished ${if (success) "" else "un"}successfully")
        // Dispatches on the type of the reporting fragment; results from any other fragment type
        // are ignored.
        when (fragment) {
            is AuthenticateFragment -> when (success) {
                // checkUnlocked is called inside a coroutine on the main dispatcher, so the
                // fragment transactions below run on the main thread.
                true -> uiScope.launch {
                    when (checkUnlocked(false)) {
                        true -> when {
                            // Order matters here: a required PIN auth goes to terms first, even
                            // when PIN registration would also apply.
                            AuthPreferences.pinAuthRequired.value == true -> showAuthentication()
                            AuthPreferences.touchAuthEnabled.value == true && !isPinSet() -> openPinRegistration()
                            else -> AuthFlow.complete(this@AuthenticateActivity)
                        }
                        false -> {
                            finish()
                            AuthFlow.complete(this@AuthenticateActivity)
                        }
                    }
                }
                false -> {
                    finish()
                    AuthFlow.complete(this)
                }
            }
            is TermsFragment -> when (success) {
                true -> {
                    // Mode 1 with touch on and no stored PIN continues to PIN registration; any
                    // other mode completes the flow.
                    if (mode == 1
                        && AuthPreferences.touchAuthEnabled.value == true
                        && !isPinSet()
                    ) openPinRegistration()
                    else AuthFlow.complete(this)
                }
                false -> {
                    finish()
                    AuthFlow.complete(this)
                }
            }
            is PinRegistrationFragment -> {
                // Opens confirmation whatever the success flag is, and keeps it on the back stack
                // so back returns to registration.
                supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.activity_slide_in_from_right,
                        R.anim.activity_slide_out_to_left,
                        R.anim.activity_slide_in_from_left,
                        R.anim.activity_slide_out_to_right
                    )
                    .replace(R.id.fragment_container, PinConfirmFragment())
                    .addToBackStack()
                    .commit()
            }
            is PinTouchAuthenticateFragment -> when (success) {
                true -> when {
                    AuthPreferences.pinAuthRequired
                        .value == true -> showAuthentication(false)
                    else -> checkFingerprintPermission()
                }
                // A failed PIN/touch auth resets the flow: it is cleared, the stored PIN and
                // fingerprint choice are removed, and the full authenticate screen replaces this
                // one with a backward slide.
                false -> {
                    AuthFlow.clear(this)
                    AppPreferences
                        .edit()
                        .remove(PREF_KEY_PIN)
                        .remove(PREF_KEY_FINGERPRINT_ENABLED)
                        .apply()
                    supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                            R.anim.activity_slide_in_from_left,
                            R.anim.activity_slide_out_to_right
                        )
                        .replace(
                            R.id.fragment_container,
                            AuthenticateFragment.newInstance(true)
                        )
                        .commit()
                }
            }
            is PinConfirmFragment -> checkFingerprintPermission()
            is FingerprintRegisterFragment -> {
                // Stores the success flag as the fingerprint choice. Once this key exists,
                // checkFingerprintPermission no longer requests the permission.
                AppPreferences.edit()
                    .putBoolean(PREF_KEY_FINGERPRINT_ENABLED, success)
                    .apply()
                AuthFlow.complete(this)
            }
        }
    }


    /**
     * Requests the permission only on API 23 or later, with touch auth on, a sensor present, at
     * least one enrolled fingerprint and no stored fingerprint choice. In every other case the
     * flow completes straight away.
     */
    private fun checkFingerprintPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && AuthPreferences.touchAuthEnabled.value == true
        ) {
            val fpm = FingerprintManagerCompat.from(this)
            // Check whether the device has a fingerprint sensor.
            if (fpm.isHardwareDetected
                // Check whether at least one fingerprint is registered.
                && fpm.hasEnrolledFingerprints()
                && !AppPreferences.contains(PREF_KEY_FINGERPRINT_ENABLED)
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.USE_FINGERPRINT),
                    REQUEST_CODE_FINGERPRINT
                )
            } else AuthFlow.complete(this)
        } else AuthFlow.complete(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        when (requestCode) {
            // A grant shows the fingerprint registration screen, which is not added to the back
            // stack; a denied or cancelled request completes the flow. Other request codes are
            // only passed to super.
            REQUEST_CODE_FINGERPRINT -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                )
                    supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                            R.anim.activity_slide_in_from_right,
                            R.anim.activity_slide_out_to_left,
                            R.anim.activity_slide_in_from_left,
                            R.anim.activity_slide_out_to_right
                        )
                        .replace(
                            R.id.fragment_container,
                            FingerprintRegisterFragment()
                        )
                        .commit()
                else AuthFlow.complete(this)
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun finish() {
        super.finish()
        // Called after super.finish() so that this exit animation replaces the default one.
        overridePendingTransition(
            R.anim.activity_no_animation,
            R.anim.activity_slide_out_to_bottom
        )
    }

    override fun onBackPressed() {
        // While the PIN/touch screen is present, the back button does nothing.
        if (supportFragmentManager.fragments.firstOrNull { it is PinTouchAuthenticateFragment } == null) {
            super.onBackPressed()
            // Checked after super.onBackPressed has popped. An empty back stack, or the
            // fingerprint screen still being present, completes the flow and finishes the
            // activity.
            if (supportFragmentManager.backStackEntryCount == 0
                || supportFragmentManager.fragments.firstOrNull { it is FingerprintRegisterFragment } != null
            ) {
                AuthFlow.complete(this)
                finish()
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    // Adds the transaction to the back stack without a name.
    private fun FragmentTransaction.addToBackStack(): FragmentTransaction = addToBackStack(null)

    companion object {
        // Only its presence is tested in onCreate; the extra's value is not read.
        const val EXTRA_PIN_TOUCH_AUTH = "com.prilavik.one.EXTRA_PIN_TOUCH_AUTH"
        const val PREF_KEY_PIN = "com.prilavik.one.PREF_KEY_PIN"
        const val PREF_KEY_FINGERPRINT_ENABLED = "com.prilavik.one.PREF_KEY_FINGERPRINT_ENABLED"
        // Must match the request code checked in onRequestPermissionsResult.
        const val REQUEST_CODE_FINGERPRINT = 8898
    }

}
