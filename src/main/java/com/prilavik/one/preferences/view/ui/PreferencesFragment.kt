/*
 * Builds the main preferences screen, a data-bound set of entries whose clicks push a sub-screen
 * into the preferences container, start an outside activity, or run local actions such as logout
 * and clearing stored data. onCreateView inflates the layout and attaches a ClickHandler.
 * onActivityCreated then gets the activity-scoped PreferencesViewModel, adds trailing icons to the
 * entries, wires the account count and fingerprint visibility, and asks the view model to load.
 * ClickHandler reads the lateinit viewModel, so its handlers depend on onActivityCreated having
 * run first.
 */
package com.prilavik.one.preferences.view.ui

import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.activities.LogActivity
import com.prilavik.one.auth.AuthFlow
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.common.dialogs.DialogManager
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.logging.LogStore
import com.prilavik.one.data.tables.DataTableCleaner
import com.prilavik.one.data.tables.ImageCacheCleaner
import com.prilavik.one.data.tables.OfflineTableCleaner
import com.prilavik.one.databinding.FragmentPreferencesBinding
import com.prilavik.one.helpers.TimeZoneOffsets
import com.prilavik.one.imagetools.IconDrawable
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.preferences.viewmodel.PreferencesViewModel
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.ToastUtils
import de.psdev.licensesdialog.LicensesDialog
import kotlinx.android.synthetic.main.fragment_preferences.*
import java.util.Calendar

internal class PreferencesFragment : Fragment() {

    private lateinit var binding: FragmentPreferencesBinding

    private lateinit var viewModel: PreferencesViewModel


    /**
     * Inner class, so each handler can reach the fragment's viewModel, activity and string
     * resources. The layout gets an instance through binding.clickHandler, and the View parameters
     * are not read.
     */
    inner class ClickHandler {

        fun onRetryClick(@Suppress("UNUSED_PARAMETER") view: View) {
            // Only sets the flag on the shared view model. Whatever observes retryRequests does
            // the actual retry.
            viewModel.retryRequests.value = true
        }

        /**
         * This and the next two handlers share one pattern: they do nothing while the fragment is
         * detached, replace the container content with the sub-screen, and add the change to the
         * back stack so Back returns here.
         */
        fun onAccountsClick(@Suppress("UNUSED_PARAMETER") view: View) {
            val activity = activity ?: return
            val fragmentManager = activity.supportFragmentManager ?: return
            val fragment = SecurityFragment()
            fragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.activity_slide_in_from_right,
                    R.anim.activity_slide_out_to_left,
                    R.anim.activity_slide_in_from_left,
                    R.anim.activity_slide_out_to_right
                )
                .replace(R.id.preferences_activity_container, fragment)
                .addToBackStack(null)
                .commit()
        }

        fun onBackendSystemsClick(@Suppress("UNUSED_PARAMETER") view: View) {
            val activity = activity ?: return
            val fragmentManager = activity.supportFragmentManager ?: return
            val fragment = BackendSystemsFragment()
            fragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.activity_slide_in_from_right,
                    R.anim.activity_slide_out_to_left,
                    R.anim.activity_slide_in_from_left,
                    R.anim.activity_slide_out_to_right
                )
                .replace(R.id.preferences_activity_container, fragment)
                .addToBackStack(null)
                .commit()
        }

        fun onPushSettingsClick(@Suppress("UNUSED_PARAMETER") view: View) {
            val activity = activity ?: return
            val fragmentManager = activity.supportFragmentManager ?: return
            val fragment = PushSettingsFragment.newInstance()
            fragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.activity_slide_in_from_right,
                    R.anim.activity_slide_out_to_left,
                    R.anim.activity_slide_in_from_left,
                    R.anim.activity_slide_out_to_right
                )
                .replace(R.id.preferences_activity_container, fragment)
                .addToBackStack(null)
                .commit()
        }

        fun onAppSettingsClick(@Suppress("UNUSED_PARAMETER") view: View) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // Opens the system app-details screen for this package. requireActivity throws if the
            // fragment is detached at click time.
            intent.data = Uri.fromParts("package", requireActivity().packageName, null)
            startActivity(intent)
        }

        fun onContactSupportClick(@Suppress("UNUSED_PARAMETER") view: View) {
            val activity = activity ?: return
            val emailIntent = Intent(Intent.ACTION_VIEW)
            val supportEmail = viewModel.supportEmail.value
            // The address goes in the "to" query of a mailto URI, and the subject is the support
            // subject string filled with the app name.
            emailIntent.data = Uri.parse(
                "mailto:?to=" + supportEmail + "&subject=" +
                        getString(R.string.support_request_subject, getString(R.string.app_name))
            )
            // Checking for a handler first means that with no mail app installed the user gets a
            // toast rather than a failed startActivity.
            if (emailIntent.resolveActivity(activity.packageManager) != null) {
                startActivity(emailIntent)
            } else {
                ToastUtils.show(activity, R.string.toast_no_app_for_email)
            }
        }

        fun onSendLogsClick(@Suppress("UNUSED_PARAMETER") view: View) {
            val activity = activity ?: return
            LogStore.sendLogs(activity)
        }

        fun onLicensesClick(@Suppress("UNUSED_PARAMETER") view: View) {
            val context = context ?: return
            LicensesDialog.Builder(context)
                .setNotices(com.prilavik.one.R.raw.notices)
                .setIncludeOwnLicense(true)
                .setTitle(com.prilavik.one.R.string.licenses)
                .setShowFullLicenseText(true)
                .build()
                .show()
        }

        fun onPrivacyPolicyClick(@Suppress("UNUSED_PARAMETER") view: View) {
            val activity = activity ?: return
            val link = getString(R.string.privacy_link)
            // A blank privacy link string makes this entry do nothing.
            if (link.isNotBlank()) {
                TimeZoneOffsets.openInExternalBrowser(activity, Uri.parse(link))
            }
        }

        fun onLogoutClick(@Suppress("UNUSED_PARAMETER") view: View) {
            triggerLogout()
        }

        fun onDeleteClick(@Suppress("UNUSED_PARAMETER") view: View) {
            showDeleteDialog()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentPreferencesBinding.inflate(inflater, container, false)
        binding.clickHandler = ClickHandler()
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The cast requires an AppCompatActivity host. The view model comes from the activity's
        // store, so it is the same instance BackendSystemsFragment uses.
        val activity = activity as AppCompatActivity
        viewModel = ViewModelProviders.of(activity).get(PreferencesViewModel::class.java)

        // Setup prilavik submit icon for each setting
        val exitArrowDrawable = IconDrawable.fromResource(R.drawable.ic_prilavik_submit)
        // fromResource may return null. Every item then gets no trailing icon. The tint is applied
        // here only below API 23.
        exitArrowDrawable?.let {
            // The icon's size is set in pixels converted from 19 dp, so it looks the same size on
            // every screen density.
            val exitArrowSize = ImageUtils.dpToPx(19)
            it.setSize(exitArrowSize, exitArrowSize)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                it.setTint(ContextCompat.getColor(activity, R.color.prilavik_faded_text_color))
                it.setTintMode(PorterDuff.Mode.SRC_ATOP)
            }
        }

        // The same drawable instance is placed in the end slot of every entry, so a change made to
        // it shows on all of them.
        listOf(
            push_settings,
            security,
            accounts,
            manage_app_settings,
            contact_support,
            send_logs,
            licenses,
            privacy_policy
        )
            .forEach {
                it.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, exitArrowDrawable, null)
            }
        val accountsButton = accounts
        // The placeholder is filled with the count, or 0 while the LiveData is null. For example,
        // 3 accounts gives the title followed by " (3)". The text is set once from the current
        // value and again on each later change.
        val baseText = getString(R.string.pref_accounts_title) + " (%s)"
        accountsButton.text = baseText.format(viewModel.accountCount.value ?: 0)
        viewModel.accountCount.observe(viewLifecycleOwner, Observer { count ->
            accountsButton.text = baseText.format(count ?: 0)
        })

        binding.viewModel = viewModel

        // Because of the short-circuit below, this lazy check runs only when isFingerprintEnabled
        // is false and canUseFingerprint is true. It queries the fingerprint hardware only if
        // AuthPreferences has fingerprint enabled.
        val isFingerprintSupported by lazy {
            if (AuthPreferences.isFingerprintEnabled.value == true) {
                val fingerprint = FingerprintManagerCompat.from(activity)
                fingerprint.hasEnrolledFingerprints() && fingerprint.isHardwareDetected
            } else false
        }
        binding.fingerprintVisible =
            viewModel.isFingerprintEnabled || (viewModel.canUseFingerprint && isFingerprintSupported)

        binding.tvVersion.text = getString(R.string.one_version_text, PrilavikOne.versionName)
        binding.tvVersion.setOnClickListener {
            // With tapCount starting at 2, the first two taps bring it to 1 and then 0, and the
            // third tap opens LogActivity and resets it. After that, every third tap opens the log
            // again.
            if (tapCount == 0) {
                startActivity(Intent(activity, LogActivity::class.java))
                tapCount = 2 // for retapping
            } else {
                tapCount--
            }
        }

        // The activity is set as lifecycle owner so LiveData expressions in the layout update. The
        // view model is asked to load only after the binding is fully set up.
        binding.lifecycleOwner = activity
        viewModel.loadData()
        viewModel.updateSettings()
    }

    private fun showDeleteDialog() {
        val context = context ?: return

        // The checked flags line up with options by index. The multi-choice callback updates them
        // as boxes are ticked, and the Delete button reads them.
        val options = arrayOf("Application Data", "Images", "Tokens", "Refresh Time")
        val checkedOptions = booleanArrayOf(false, false, false, false)

        val builder = AlertDialog.Builder(context)
        builder.setTitle("Table Items to Delete")
            .setMultiChoiceItems(options, checkedOptions) { _, which, isChecked ->
                checkedOptions[which] = isChecked
            }
            .setPositiveButton("Delete") { dialog, id ->
                for (item in checkedOptions.indices) {
                    if (checkedOptions[item]) {
                        try {
                            when {
                                // Tokens
                                options[item].equals("Tokens", ignoreCase = true) -> Token.clearSession()
                                // Refresh Time
                                options[item].equals("Refresh Time", ignoreCase = true) -> {
                                    // The hour is set two back on a lenient Calendar, which
                                    // normalizes negative values. At HOUR 1 the result is 11 of
                                    // the previous half-day. The stored time is always two hours
                                    // before now, so both card streams count as stale.
                                    val cal = Calendar.getInstance()
                                    cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - 2)
                                    AppPreferences.edit()
                                        .putLong("com.prilavik.one.HUB_REFRESH_TIME", cal.timeInMillis)
                                        .putLong("com.prilavik.one.TASKS_REFRESH_TIME", cal.timeInMillis)
                                        .apply()
                                }
                                options[item].equals("Application Data", ignoreCase = true) -> {
                                    DataTableCleaner().clear()
                                    OfflineTableCleaner().clear()
                                    OfflineTableCleaner().clear()
                                }
                                // Images
                                options[item].equals("Images", ignoreCase = true) -> ImageCacheCleaner().clear()
                            }
                        } catch (ex: Exception) {
                            Logger.d(ex.message, ex)
                        }
                    }
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    private fun triggerLogout() {
        // Asks for confirmation first. The yes action signs out through AuthFlow only if the
        // fragment still has an activity, and the no action does nothing.
        DialogManager.showDialog(
            R.string.logout_dialog_title,
            R.string.logout_confirm_dialog,
            R.string.yes_text,
            { activity?.let { AuthFlow.signOut(it) } },
            R.string.no_text
        ) {
            // Do nothing
        }
    }

    /**
     * Counts down the version-label taps left before LogActivity opens. It starts at 2 and is
     * reset to 2 after each launch.
     */
    private var tapCount = 2

}
