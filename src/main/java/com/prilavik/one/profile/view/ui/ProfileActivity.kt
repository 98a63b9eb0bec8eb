/*
 * Hosts the profile screen. It reads the profile id and type from the intent, builds
 * ProfileViewModel through its factory, and adds ProfileFragment once. An observer on editorOpen
 * adds EditProfileFragment over the profile fragment when the value is true and removes it
 * otherwise, hiding and showing the profile fragment to match. A back press while the editor is
 * open closes it through the same LiveData, after a dialog if the editor reports unsaved changes.
 * Activity results for the two permission request codes are passed to permissionsDelegate, which
 * is destroyed in onDestroy.
 */
package com.prilavik.one.profile.view.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.activities.BaseActivity
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.viewmodels.ProfileViewModel
import com.prilavik.one.utils.PermissionsDelegate
import com.prilavik.one.views.AppFieldContainer
import kotlinx.coroutines.launch

class ProfileActivity : BaseActivity(), PermissionsDelegate.PermissionResultListener, AppFieldContainer {

    /**
     * Created on first access, and onDestroy accesses it, so it exists by then at the latest.
     */
    private val permissionsDelegate by lazy { PermissionsDelegate.create(this) }
    private lateinit var viewModel: ProfileViewModel

    /**
     * Null until onCreate has run, and readable from outside only.
     */
    var profileId: Long? = null
        private set
    var profileType: ProfileType? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        overridePendingTransition(
            R.anim.activity_slide_in_from_right,
            R.anim.activity_slide_out_to_left
        )

        // A missing id extra gives -1.
        val profileId = intent.getLongExtra("com.prilavik.one.EXTRA_PROFILE_ID", -1L)
        // The type extra is required, because a null value cannot be cast to the non-null
        // ProfileType.
        val profileType = intent.getSerializableExtra("com.prilavik.one.EXTRA_PROFILE_TYPE") as ProfileType
        val viewModelFactory = ProfileViewModel.ProfileViewModelFactory(profileId, profileType)

        // ViewModelProviders returns the same instance for this activity across configuration
        // changes, so the factory arguments apply only at first creation.
        viewModel = ViewModelProviders.of(this, viewModelFactory)[ProfileViewModel::class.java]

        // After recreation, the fragment manager restores the fragment itself, so adding it again
        // would give a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.profile_fragment_container,
                    ProfileFragment.newInstance(profileId, profileType),
                    "com.prilavik.one.TAG_PROFILE_FRAGMENT"
                )
                .commit()
        }

        this.profileId = profileId
        this.profileType = profileType

        // LiveData delivers its current value again after recreation, so both branches look the
        // editor up by tag to avoid adding or removing it twice.
        viewModel.editorOpen.observe(this, Observer {
            if (it == true) {
                supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_EDIT_PROFILE_FRAGMENT")
                    ?: supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                            R.anim.activity_slide_in_from_right,
                            R.anim.activity_slide_out_to_left
                        )
                        .apply {
                            // The profile fragment is hidden rather than removed, so that it keeps
                            // its state for the show step when the editor closes.
                            supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_PROFILE_FRAGMENT")
                                ?.also { hide(it) }
                        }
                        .add(
                            R.id.profile_fragment_container, EditProfileFragment.newInstance(),
                            "com.prilavik.one.TAG_EDIT_PROFILE_FRAGMENT"
                        )
                        .commit()
            } else if (it != true) {
                // Both null and false reach here. If no editor fragment is present, nothing
                // happens.
                supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_EDIT_PROFILE_FRAGMENT")?.also {
                    supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                            R.anim.activity_slide_in_from_left,
                            R.anim.activity_slide_out_to_right
                        )
                        .apply {
                            supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_PROFILE_FRAGMENT")
                                ?.also { show(it) }
                        }
                        .remove(it)
                        .commit()
                }
            }
        })
    }

    /**
     * Plays the reverse slide animations when leaving the activity.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_slide_in_from_left,
            R.anim.activity_slide_out_to_right
        )
    }

    /**
     * The editor closes in three ways: after the dialog if it reports unsaved changes, at once if
     * it does not, and by resetting the flag if its fragment is missing. With no editor open, back
     * works as usual.
     */
    override fun onBackPressed() {
        if (viewModel.editorOpen.value == true) {
            (supportFragmentManager.findFragmentByTag("com.prilavik.one.TAG_EDIT_PROFILE_FRAGMENT")
                    as EditProfileFragment?)?.let { editFragment ->
                if (editFragment.isContextActionEnabled()) {
                    // The positive button only dismisses the dialog, so the editor stays open. The
                    // negative button saves and then closes the editor.
                    AlertDialog.Builder(this)
                        .setTitle(R.string.profile_unsaved_changes_title)
                        .setMessage(R.string.profile_unsaved_changes_message)
                        .setPositiveButton(R.string.yes_text, NoOpClickListener)
                        .setNegativeButton(R.string.no_text, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // The save runs in a coroutine started on the activity.
                                launch {
                                    editFragment.saveSettings()
                                    // Set only after the save returns inside the coroutine.
                                    viewModel.editorOpen.value = false
                                }
                            }
                        })
                        .show()
                } else viewModel.editorOpen.value = false

            } ?: let { viewModel.editorOpen.value = false }
        } else super.onBackPressed()
    }

    /**
     * Both permission codes are forwarded the same way, and every code still reaches super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forward the request codes handled by the permissions delegate
        when (requestCode) {
            PermissionsDelegate.REQUEST_PERMISSION -> permissionsDelegate.onActivityResult(
                requestCode
            )
            PermissionsDelegate.REQUEST_SETTINGS -> permissionsDelegate.onActivityResult(
                requestCode
            )
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        permissionsDelegate.destroy()
    }

    /**
     * A single stateless listener shared by all dialogs.
     */
    private object NoOpClickListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Only lets the dialog close
        }
    }
}
