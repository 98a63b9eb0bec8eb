/*
 * Backs a profile-editing screen. It loads profile settings from a repository, keeps the visible
 * or enabled ones sorted by order as editable entries, and tracks edited values together with
 * optional new banner and profile bitmaps. Each entry's value LiveData writes into a shared map of
 * dirty settings, and three observers recompute canSave from that map and the two pictures.
 * saveSettings starts up to three async uploads on the main scope, clears saved state as each one
 * finishes, and returns false on the first failed result it awaits.
 */
package com.prilavik.one.profile.viewmodels

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.text.InputType
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.prilavik.one.PrilavikOne
import com.prilavik.one.appusage.UserData
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.profile.model.ProfileSetting
import com.prilavik.one.profile.dataaccess.ProfileRepository
import com.prilavik.one.profile.dataaccess.ProfileSettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlin.math.roundToInt

class EditProfileViewModel : ViewModel() {

    /**
     * Both scopes share this job, so cancelling it stops work started in either one.
     */
    private val parentJob = Job()
    private val mainScope = CoroutineScope(Dispatchers.Main + parentJob)
    val ioScope = CoroutineScope(Dispatchers.IO + parentJob)

    private val repository = ProfileSettingsRepository(mainScope)

    private val settingsResult = repository.getProfileSettings()
    /**
     * Entries that are both hidden and disabled are dropped, and the rest are ordered by their
     * order value. The result is null when the response or its data is null.
     */
    val settingItems = Transformations.map(settingsResult) {
        it?.data?.entries
                ?.filter { it.value.visible || it.value.enabled }
                ?.sortedWith(SettingOrderComparator())
                ?.map { SettingEntry(it.value, it.key) }
    }

    val profilePicture = MutableLiveData<Bitmap?>()
    val bannerPicture = MutableLiveData<Bitmap?>()

    /**
     * Maps each setting key to its edited value, only while that value differs from the stored
     * one. It starts empty, so canSave starts false.
     */
    private val dirtySettings = MutableLiveData<MutableMap<String, String>>().apply { value = mutableMapOf() }

    private val _saving = MutableLiveData<Boolean>()
    val saving: LiveData<Boolean>
        get() = _saving

    /**
     * Each observer passes in its own fresh value and reads the other two sources from their
     * current LiveData values.
     */
    val canSave: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(dirtySettings, SettingsChangeObserver(this))
        addSource(bannerPicture, BannerPictureObserver(this))
        addSource(profilePicture, ProfilePictureObserver(this))
    }

    val loading = Transformations.map(settingsResult) { it?.status == ProfileRepository.ResponseStatus.LOADING }

    /**
     * For example, an empty map, a null banner and a non-null profile picture give true.
     */
    private fun hasChanges(dirtySettings: Map<String, String>?, bannerPicture: Bitmap?, profilePicture: Bitmap?): Boolean =
            dirtySettings?.isNotEmpty() == true || bannerPicture != null || profilePicture != null

    private class SettingOrderComparator : Comparator<Map.Entry<String, ProfileSetting>> {
        override fun compare(first: Map.Entry<String, ProfileSetting>, second: Map.Entry<String, ProfileSetting>): Int =
                compareValues(first.value.order, second.value.order)
    }

    /**
     * All tasks are started before any is awaited, so the uploads run at the same time.
     */
    suspend fun saveSettings(): Boolean {
        _saving.value = true
        val dirtySettings = dirtySettings.value ?: return false

        val settingsTask = when (dirtySettings.isNotEmpty()) {
            true -> mainScope.async {
                val savesSuccessfully = repository.saveProfileSettings(dirtySettings)
                if (savesSuccessfully) {
                    // The map is cleared in place, then the same instance is posted so
                    // SettingsChangeObserver runs again and updates canSave.
                    this@EditProfileViewModel.dirtySettings.value?.clear()

                    this@EditProfileViewModel.dirtySettings.postValue(this@EditProfileViewModel.dirtySettings.value)
                }
                savesSuccessfully
            }
            else -> null
        }

        val bannerTask = bannerPicture.value?.let {
            mainScope.async {
                val imageResponse = repository.saveProfileBanner(it)
                // The pending banner is cleared whether or not the upload succeeded.
                this@EditProfileViewModel.bannerPicture.postValue(null)
                !imageResponse.isNullOrBlank()
            }
        }

        val profileTask = profilePicture.value?.let {
            mainScope.async {
                val imageResponse = repository.saveProfileImage(it)
                profilePicture.postValue(null)

                (!imageResponse.isNullOrBlank()).also { responseWasOk ->
                    if (responseWasOk) {
                        // The radius is half the side, so the bitmap becomes a circle. For
                        // example, a 160 px side gives radius 80.
                        val smallSize = ImageUtils.dpToPx(80)
                        val drawable = BitmapDrawable(PrilavikOne.instance.resources,
                                ImageUtils.toRoundedBitmap(it, (smallSize / 2.0).roundToInt(), ImageUtils.Size(smallSize, smallSize)))
                        UserData.setProfileImage(drawable)
                    }
                }
            }
        }

        // Tasks are awaited in order. A failed settings save returns before the banner result is
        // read, although that upload keeps running.
        settingsTask?.await()?.let { if (!it) return@saveSettings false.also { _saving.value = false } }
        bannerTask?.await()?.let { if (!it) return@saveSettings false.also { _saving.value = false } }
        // The final result is the profile upload outcome, or true when no profile picture was
        // pending.
        return profileTask?.await()?.also { _saving.value = false } ?: true.also { _saving.value = false }
    }

    inner class SettingEntry(private val setting: ProfileSetting, val key: String) {

        val isEnabled: Boolean = setting.enabled
        val inputType: Int = if (setting.multiline) 3 else 0
        /**
         * Multiline settings allow unlimited lines, and all others allow a single line.
         */
        val maxLines: Int = if (setting.multiline) Int.MAX_VALUE else 1
        val inputFlags = (if (setting.multiline) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_CLASS_TEXT) or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        val defaultValue: String? = setting.defaultValue

        // Marks the setting as dirty while the entered value differs from the stored one
        val valueLive: MutableLiveData<String?> = object : MutableLiveData<String?>() {
            // A null value and a null stored value both count as "". For example, with stored
            // value null, entering "" removes the key. The map is reassigned to itself so its
            // observers are notified.
            override fun setValue(value: String?) {
                super.setValue(value)
                dirtySettings.value?.apply {
                    if (value != (setting.value ?: "")) {
                        this[key] = value ?: ""
                    } else {
                        remove(key)
                    }
                    dirtySettings.value = this
                }
            }
        }

        init {
            // postValue calls setValue later on the main thread. The value equals the stored one,
            // so no key is marked dirty.
            valueLive.postValue(setting.value ?: "")
        }
    }

    /**
     * Recomputes canSave whenever the dirty map is set or posted.
     */
    private inner class SettingsChangeObserver(private val canSave: MediatorLiveData<Boolean>) : Observer<Map<String, String>?> {
        override fun onChanged(dirtySettings: Map<String, String>?) {
            canSave.value = hasChanges(dirtySettings = dirtySettings, bannerPicture = bannerPicture.value, profilePicture = profilePicture.value)
        }
    }

    private inner class ProfilePictureObserver(private val canSave: MediatorLiveData<Boolean>) : Observer<Bitmap?> {
        override fun onChanged(profilePicture: Bitmap?) {
            canSave.value = hasChanges(dirtySettings = dirtySettings.value, bannerPicture = this@EditProfileViewModel.bannerPicture.value, profilePicture = profilePicture)
        }
    }

    private inner class BannerPictureObserver(private val canSave: MediatorLiveData<Boolean>) : Observer<Bitmap?> {
        override fun onChanged(bannerPicture: Bitmap?) {
            canSave.value = hasChanges(dirtySettings = dirtySettings.value, bannerPicture = bannerPicture, profilePicture = this@EditProfileViewModel.profilePicture.value)
        }
    }
}
