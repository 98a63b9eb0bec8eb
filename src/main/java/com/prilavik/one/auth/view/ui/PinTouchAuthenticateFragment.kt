/*
 * Runs a returning user's unlock screen: PIN entry comes from PinConfirmFragment, and this class
 * adds fingerprint unlock, sign-out, "forgot PIN" and a lockout countdown. Unlock results go to
 * the host activity through FragmentResultListener: success via onFragmentResult(this), and any
 * give-up path via onFragmentResult(this, false). The fingerprint helper is created in
 * onViewCreated and then driven by the lifecycle callbacks below. The `locked` flag, set from the
 * helper's lockout updates, stops startFingerprintListening from starting a scan. The scan dialog
 * is built once, then reshown and dismissed as scans start, succeed or pause.
 */
package com.prilavik.one.auth.view.ui

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.pro100svitlo.fingerprintAuthHelper.FahListener
import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper
import com.prilavik.one.R
import com.prilavik.one.auth.AuthFlow
import com.prilavik.one.appusage.UserData
import com.prilavik.one.common.dialogs.DialogManager
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.ToastUtils
import com.prilavik.one.views.ScreenHeader
import kotlinx.coroutines.launch

class PinTouchAuthenticateFragment : PinConfirmFragment(), FahListener {

    private var fingerprintHelper: FingerprintAuthHelper? = null
    private var dialog : AlertDialog? = null
    private var locked = false

    override val layoutId: Int
        get() = R.layout.fragment_pin_touch_authenticate

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            val fingerprintManager = FingerprintManagerCompat.from(it)

            // A helper is built only if the device has fingerprint hardware, at least one
            // fingerprint is enrolled and the user turned the feature on (off when the preference
            // is absent). Otherwise it stays null and every later fingerprint call is skipped.
            fingerprintHelper = if (fingerprintManager.isHardwareDetected && fingerprintManager.hasEnrolledFingerprints() && AppPreferences.getBoolean(AuthenticateActivity.PREF_KEY_FINGERPRINT_ENABLED, false)) {
                FingerprintAuthHelper.Builder(it, this).build()
            } else {
                null
            }

            UserData.showProfileImageIn(requireView().findViewById(R.id.profile_image))

            requireView().findViewById<ScreenHeader>(R.id.toolbar)
                .setNavigationIcon(
                    VectorDrawableCompat.create(resources, R.drawable.sign_out, it.theme),
                    View.OnClickListener { _ ->
                        DialogManager.showDialog(
                            title = R.string.pintouch_auth_sighout_title,
                            positiveText = R.string.yes_text,
                            onPositive = {
                                launch {
                                    // join suspends until the sign-out job completes, so the
                                    // activity finishes only after sign-out is done; `it` here is
                                    // the activity from the outer let.
                                    AuthFlow.signOut(it).join()
                                    it.finish()
                                }
                            },
                            negativeText = R.string.cancel_text
                        )
                    }
                )

            requireView().findViewById<TextView>(R.id.welcome_text).apply {
                text = getString(R.string.pin_touch_welcome_back, UserData.firstName)
            }

            // The helper's own checks must also pass before the touch icon is shown. If they fail,
            // the icon keeps its layout visibility and no scan starts.
            fingerprintHelper?.takeIf {
                it.isHardwareEnable() && it.canListenByUser() && it.canListen()
            }?.run {
                requireView().findViewById<ImageView>(R.id.touch_icon)
                    .apply {
                        visibility = View.VISIBLE
                        setOnClickListener {
                            startFingerprintListening(this@run)
                        }
                    }
                // Scanning starts by itself 200 ms after the view is set up; tapping the icon
                // starts it again after the user cancels the dialog.
                view.postDelayed({
                    startFingerprintListening(this)
                }, 200)
            }

            // "Forgot PIN" reports the same false result as too many wrong PINs.
            requireView().findViewById<TextView>(R.id.forgot_pin)
                .apply {
                    setOnClickListener {
                        (activity as FragmentResultListener?)?.onFragmentResult(
                            this@PinTouchAuthenticateFragment,
                            false
                        )
                    }
                }
        }
    }

    override fun showPinFailure() {
        activity?.let {
            ToastUtils.show(
                it,
                "Entered incorrect pin too often. Please re-authenticate."
            )
        }
        (activity as FragmentResultListener?)?.onFragmentResult(
            this@PinTouchAuthenticateFragment,
            false
        )
    }

    /**
     * Scanning stops and the dialog closes whenever the fragment leaves the foreground. The
     * automatic delayed start does not run again on resume, so the user restarts it from the icon.
     */
    override fun onPause() {
        super.onPause()
        fingerprintHelper?.apply {
            stopListening()
        }
        dialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        fingerprintHelper?.onDestroy()
        dialog?.dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fingerprintHelper?.apply { onSaveInstanceState(outState) }

    }

    /**
     * onViewCreated runs before this callback, so the helper already exists when its saved state
     * is restored.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            fingerprintHelper?.apply { onRestoreInstanceState(savedInstanceState) }
        }
    }

    // Fingerprint lockout update; timeLeft is the remaining lockout in milliseconds
    override fun onFingerprintListening(show: Boolean, timeLeft: Long) {
        // Any remaining lockout time marks the fragment locked; the flag blocks new scans until an
        // update arrives with zero time left.
        locked = timeLeft > 0
        val lockedText = requireView().findViewById<TextView>(R.id.touch_locked_text)
        if (locked) {
            lockedText.apply {
                visibility = View.VISIBLE
                text = formatLockoutTime(timeLeft)
            }
        } else {
            lockedText.visibility = View.GONE
        }
        requireView().findViewById<ImageView>(R.id.touch_icon).let {
            if (locked) {
                it.setColorFilter(0xFFCC0000.toInt(), PorterDuff.Mode.SRC_ATOP)
            } else {
                it.clearColorFilter()
            }
        }
    }

    /**
     * Does nothing while locked. If startListening throws SecurityException, the method logs it,
     * shows a toast and returns, leaving the keyboard and dialog as they were.
     */
    private fun startFingerprintListening(helper: FingerprintAuthHelper) {
        if (!locked) {
            try {
                helper.startListening()
            } catch (e: SecurityException) {
                Logger.d("Unable to use fingerprint authentication.", e)
                activity?.apply { ToastUtils.show(this, R.string.fingerprint_error) }
                return
            }
            setKeyboardVisible(false)

            // The dialog is created once and reused. Because it is not cancelable, only its Cancel
            // button closes it, which also stops scanning and brings the keyboard back.
            if (dialog == null) {
                activity?.run {
                    dialog = AlertDialog.Builder(this)
                        .setView(R.layout.fingerprint_dialog)
                        .setNegativeButton(R.string.cancel_text,
                            DialogInterface.OnClickListener { d, _ ->
                                d.dismiss()
                                helper.stopListening()
                                setKeyboardVisible(true)
                            }
                        )
                        .setCancelable(false)
                        .show()
                }
            } else {
                dialog?.show()

            }
        }
    }

    // Fingerprint authentication result
    override fun onFingerprintStatus(success: Boolean, errorCode: Int, errorString: CharSequence) {
        // On success the dialog closes and the activity gets a result with no extra flag. Error
        // code 207 only closes the dialog; any other failure leaves it open so the user can keep
        // scanning.
        if (success) {
            dialog?.dismiss()
            (activity as FragmentResultListener?)?.onFragmentResult(this)
        } else if (errorCode == 207) {
            dialog?.dismiss()
        }
    }

    /**
     * Turns milliseconds into m:ss. For example, 125000 ms gives 125000 / 60000 = 2 minutes and
     * (125000 % 60000) / 1000 = 5 seconds, shown as "2:05".
     */
    private fun formatLockoutTime(num: Long): String {
        return formatMinutes(num) + ":" + formatSeconds(num)
    }

    private fun formatMinutes(num: Long): String {
        return ((num / (60 * 1000)).toInt()).toString()
    }

    private fun formatSeconds(num: Long): String {
        val secs = ((num % (60 * 1000)) / 1000).toInt()

        // The seconds are padded to two digits; the minutes are not padded and can exceed 59.
        return if (secs < 10) "0$secs" else secs.toString()
    }

}
