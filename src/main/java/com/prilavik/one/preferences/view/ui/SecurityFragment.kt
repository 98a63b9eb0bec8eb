/*
 * Builds the security settings screen with a change-password button and a fingerprint-unlock
 * switch. onActivityCreated runs after onCreateView has inflated the binding. It gets the
 * activity-scoped PreferencesViewModel, gives the layout its data-binding variables, restores the
 * switch from stored preferences and adds an icon to the button. The layout calls back into
 * SecurityClickHandler, which either opens the password screen or saves the switch state. The next
 * onActivityCreated reads that saved state to restore the switch.
 */
package com.prilavik.one.preferences.view.ui

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.activities.ChangePasswordActivity
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.databinding.FragmentSecurityBinding
import com.prilavik.one.imagetools.IconDrawable
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.preferences.viewmodel.PreferencesViewModel
import com.prilavik.one.utils.AppPreferences

class SecurityFragment : Fragment() {

    private lateinit var viewModel: PreferencesViewModel
    private lateinit var binding: FragmentSecurityBinding

    companion object Factory

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentSecurityBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Throws ClassCastException if the host activity is not a PrilavikActivity.
        val activityCallback = activity as PrilavikActivity

        viewModel = ViewModelProviders
            .of(activityCallback)
            .get(PreferencesViewModel::class.java)

        // The handler is an inner class, so it can reach this fragment's activity and its private
        // save method.
        binding.clickHandler = SecurityClickHandler()
        binding.viewModel = viewModel.securityState

        // True only when the app-wide support flag is already true and the device reports
        // fingerprint hardware with at least one enrolled fingerprint. A null or false flag gives
        // false without calling FingerprintManagerCompat.
        binding.fingerprintEnabled =
            if (AuthPreferences.getFingerprintSupportedLiveData().value == true) {
                val fingerprintManager = FingerprintManagerCompat.from(activityCallback)
                fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints()
            } else {
                false
            }

        // requireView succeeds here because onCreateView has already returned the binding root.
        // The stored flag reads as false when it was never saved.
        val toggleFingerprint = requireView().findViewById<Switch>(R.id.toggle_fingerprint)
        toggleFingerprint.isChecked =
            AppPreferences.getBoolean(AuthenticateActivity.PREF_KEY_FINGERPRINT_ENABLED, false)

        // When fromResource returns null, the size and tint steps are skipped and the button gets
        // no end drawable.
        val icon = IconDrawable.fromResource(R.drawable.ic_prilavik_submit)
        if (icon != null) {
            val iconSize = ImageUtils.dpToPx(19)
            icon.setSize(iconSize, iconSize)
            // Tint is set only below API 23; on newer versions this code leaves the icon untinted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                icon.setTint(
                    ContextCompat.getColor(
                        activityCallback,
                        R.color.prilavik_faded_text_color
                    )
                )
                icon.setTintMode(PorterDuff.Mode.SRC_ATOP)
            }
        }

        val changePasswordButton = requireView().findViewById<Button>(R.id.change_password)
        // The third argument is the end slot, which is on the right in left-to-right layouts and
        // on the left in right-to-left ones.
        changePasswordButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null,
            null,
            icon,
            null
        )
    }

    /**
     * Stores the value under the same key that onActivityCreated reads to restore the switch.
     */
    private fun saveFingerprintEnabled(fingerprintEnabled: Boolean) {
        AppPreferences
            .edit()
            .putBoolean(AuthenticateActivity.PREF_KEY_FINGERPRINT_ENABLED, fingerprintEnabled)
            .apply()
    }

    inner class SecurityClickHandler {
        fun onChangePasswordClick(view: View) {
            val intent = Intent(activity, ChangePasswordActivity::class.java)
            this@SecurityFragment.startActivity(intent)
        }

        fun onFingerprintToggle(view: View) {
            // Only a Switch carries a checked state, so calls from any other view are ignored.
            if (view !is Switch) return
            saveFingerprintEnabled(view.isChecked)
        }
    }
}
