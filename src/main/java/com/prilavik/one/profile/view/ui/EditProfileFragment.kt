/*
 * Runs the edit-profile screen: a settings list whose header shows the banner and picture, plus a
 * toolbar save action. A fragment-scoped EditProfileViewModel holds the edits, the save and load
 * state and the settings list. An activity-scoped ProfileViewModel holds the stored profile, and
 * observers merge the two into the adapter. Tapping the banner or the picture records the slot in
 * pictureType and opens the picker, and onPictureSelected writes the returned bitmap to that slot.
 */
package com.prilavik.one.profile.view.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.prilavik.one.R
import com.prilavik.one.common.media.picker.PicturePicker
import com.prilavik.one.appusage.UserData
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.view.adapter.ProfileEditAdapter
import com.prilavik.one.profile.viewmodels.EditProfileViewModel
import com.prilavik.one.profile.viewmodels.ProfileViewModel
import kotlinx.android.synthetic.main.fragment_edit_profile.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class EditProfileFragment : Fragment(), PicturePicker {

    companion object {
        fun newInstance(): EditProfileFragment {
            return EditProfileFragment()
        }
    }

    /**
     * Tells which header slot a pending picker result belongs to; as an enum it can be put in the
     * saved-state Bundle as a Serializable.
     */
    private enum class PictureType {
        BANNER,
        PROFILE
    }

    private lateinit var viewModel: EditProfileViewModel
    private lateinit var profileViewModel: ProfileViewModel
    /**
     * isSaving and isLoading keep the last value each LiveData delivered, so a repeated value does
     * not restart the fade.
     */
    private var isSaving = false
    private var isLoading = false
    private var pictureType: PictureType? = null

    /**
     * Comes from the view model's ioScope, so it must not be read before onActivityCreated has
     * assigned viewModel.
     */
    override val coroutineContext: CoroutineContext
        get() = viewModel.ioScope.coroutineContext

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Restored before the early returns below, so the slot survives recreation even if setup
        // stops there.
        if (savedInstanceState != null) {
            pictureType = savedInstanceState.getSerializable("com.prilavik.one.CURRENT_PICTURE_TYPE") as PictureType?
        }

        val activity = activity ?: return
        val userId = UserData.oneUserId ?: return
        viewModel = ViewModelProviders.of(this)[EditProfileViewModel::class.java]
        // Lives in the activity's store rather than this fragment's, so the profileLoaded write in
        // the save handler stays visible after this fragment is gone.
        profileViewModel = ViewModelProviders.of(
            activity,
            ProfileViewModel.ProfileViewModelFactory(
                userId,
                ProfileType.USER
            )
        )[ProfileViewModel::class.java]

        toolbar.setContextAction(getString(R.string.save_text), View.OnClickListener {
            // Keep the save action disabled until the save has finished
            toolbar.setContextActionEnabled(false)
            // Runs on the main thread so the toolbar can be updated after the suspend call. The
            // action is re-enabled only if canSave is still true, and profileLoaded is cleared
            // only when the save succeeds.
            viewModel.ioScope.launch(Dispatchers.Main) {
                val result = viewModel.saveSettings()
                toolbar.setContextActionEnabled(
                    viewModel.canSave.value == true
                )
                if (result) {
                    profileViewModel.profileLoaded.value = false
                }
            }
        })

        // Saving and loading drive the same progress holder. Each observer animates only when its
        // own value changes, so loading going true and then true again fades in once.
        viewModel.saving.observe(this, Observer {
            if (it != null && it != isSaving) {
                animateProgress(it)
                isSaving = it
            }
        })
        viewModel.loading.observe(this, Observer {
            if (it != null && it != isLoading) {
                animateProgress(it)
                isLoading = it
            }
        })
        viewModel.canSave.observe(
            this,
            Observer {
                toolbar.setContextActionEnabled(it == true)
            })

        val bannerOnClick: (View) -> Unit = {
            pictureType = PictureType.BANNER
            choosePicture(activity, getString(R.string.edit_profile_change_banner))
        }

        val pictureOnClick: (View) -> Unit = {
            pictureType = PictureType.PROFILE
            choosePicture(activity, getString(R.string.edit_profile_change_picture))
        }

        val adapter = ProfileEditAdapter(this, pictureOnClick, bannerOnClick)

        settings.apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }

        // Each of these three observers passes its new value plus the other two current values, so
        // the header always gets the latest banner, default banner and newly picked banner
        // together.
        profileViewModel.defaultBannerRes.observe(this, Observer {
            adapter.setProfileHeader(
                profileViewModel.banner.value,
                it,
                viewModel.bannerPicture.value
            )
        })

        profileViewModel.banner.observe(this, Observer {
            adapter.setProfileHeader(
                it,
                profileViewModel.defaultBannerRes.value,
                viewModel.bannerPicture.value
            )
        })

        viewModel.bannerPicture.observe(this, Observer {
            adapter.setProfileHeader(
                profileViewModel.banner.value,
                profileViewModel.defaultBannerRes.value,
                it
            )
        })

        // The name row is merged the same way: stored name, stored image and any newly picked
        // profilePicture.
        profileViewModel.name.observe(this, Observer {
            adapter.setNames(
                it,
                profileViewModel.image.value,
                viewModel.profilePicture.value
            )
        })

        profileViewModel.image.observe(this, Observer {
            adapter.setNames(
                profileViewModel.name.value,
                it,
                viewModel.profilePicture.value
            )
        })

        viewModel.profilePicture.observe(this, Observer {
            adapter.setNames(
                profileViewModel.name.value,
                profileViewModel.image.value,
                it
            )
        })

        // settingItems is nullable, and when it is null no settings list is ever observed.
        viewModel.settingItems?.observe(this, SettingsListObserver(adapter))
    }

    private fun animateProgress(show: Boolean) {
        progress_bar_holder.apply {
            // Cancels a fade that is still running. Visibility switches at once while the 200 ms
            // alpha animation plays over it.
            clearAnimation()
            if (show) {
                val fadeInAnimation = AlphaAnimation(0f, 1f)
                fadeInAnimation.duration = 200
                this.startAnimation(fadeInAnimation)
                visibility = View.VISIBLE
            } else {
                val fadeOutAnimation = AlphaAnimation(1f, 0f)
                fadeOutAnimation.duration = 200
                this.startAnimation(fadeOutAnimation)
                visibility = View.GONE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // handleActivityResult consumes picker results, and only requests it reports as unhandled
        // reach the superclass.
        if (!handleActivityResult(activity, requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that a picker result delivered after recreation still lands in the slot the
        // user chose.
        outState.putSerializable("com.prilavik.one.CURRENT_PICTURE_TYPE", pictureType)
    }

    override fun onPictureSelected(pictureBitmap: Bitmap?) {
        pictureBitmap?.let {
            // A null bitmap is ignored. Any type other than BANNER, including a null pictureType,
            // goes to the profile picture.
            if (pictureType == PictureType.BANNER) {
                viewModel.bannerPicture.value = it
            } else {
                viewModel.profilePicture.value = it
            }
        }
    }

    fun isContextActionEnabled(): Boolean {
        return viewModel.canSave.value == true
    }

    suspend fun saveSettings(): Boolean = viewModel.saveSettings()

    /**
     * Hands each non-null settings list to the adapter, and a null emission leaves the current
     * list in place.
     */
    private class SettingsListObserver(private val adapter: ProfileEditAdapter) :
        Observer<List<EditProfileViewModel.SettingEntry>?> {
        override fun onChanged(t: List<EditProfileViewModel.SettingEntry>?) {
            submitList(t)
        }

        private fun submitList(item: List<EditProfileViewModel.SettingEntry>?) {
            item?.let { items ->
                adapter.submitSettings(items)
            }
        }
    }
}
