/*
 * Combines the signed-in user's profile settings from the server with the loaded profile JSON and
 * the profile's loading state into one observable result, and writes settings and images back. The
 * three inputs feed a MediatorLiveData, and each change re-runs publish with the latest value of
 * all three. A result appears only once settings, profile JSON and a finished profile state are
 * all present. getProfileSettings starts the settings fetch. The settings save builds a full patch
 * from the current profile JSON, so it needs the profile loaded first.
 */
package com.prilavik.one.profile.dataaccess

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.appusage.UserData
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.ApiClient.RequestKind
import com.prilavik.one.network.JsonResponse
import com.prilavik.one.network.MultipartBuilder
import com.prilavik.one.network.UploadResult
import com.prilavik.one.profile.model.ProfileSetting
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.dataaccess.ProfileRepository.ResponseStatus
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.utils.optStringOrNull
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Delegating to the given scope means every coroutine started by launch here runs in, and is
 * cancelled with, that scope.
 */
class ProfileSettingsRepository(scope: CoroutineScope) : CoroutineScope by scope {

    data class ProfileSettingsResult(val data: Map<String, ProfileSetting>?, val status: ResponseStatus)

    private val repository: ProfileRepository
    private val rawSettings = MutableLiveData<JSONObject?>()
    private val rawUserProfile: LiveData<JSONObject?>
    private val loadedProfile: LiveData<ProfileRepository.ProfileResponse?>
    private val settingsResult = MediatorLiveData<ProfileSettingsResult?>()

    init {
        // Construction fails unless UserData.oneUserId is already set.
        val userId =
            UserData.oneUserId ?: throw IllegalStateException("How did I get here?!")
        repository = ProfileRepository.getOrCreate(userId, ProfileType.USER, scope)
        rawUserProfile = repository.getProfileJson()
        loadedProfile = repository.getProfile()

        settingsResult.addSource(rawSettings) {
            settingsResult.publish(
                it,
                rawUserProfile.value,
                loadedProfile.value
            )
        }
        settingsResult.addSource(rawUserProfile) {
            settingsResult.publish(
                rawSettings.value,
                it,
                loadedProfile.value
            )
        }
        settingsResult.addSource(loadedProfile) {
            settingsResult.publish(
                rawSettings.value,
                rawUserProfile.value,
                it
            )
        }
    }

    /**
     * Runs on every source change; any missing input, or a profile state still LOADING, leaves the
     * current value untouched.
     */
    private fun MutableLiveData<ProfileSettingsResult?>.publish(
        settings: JSONObject?,
        profile: JSONObject?,
        profileState: ProfileRepository.ProfileResponse?
    ) {
        // Publish based on relationship between the settings, the profile and the state of the loading
        if (settings != null &&
            profile != null &&
            profileState != null &&
            profileState.status != ResponseStatus.LOADING
        ) {
            // An error keeps the last merged data, so observers can still show earlier settings;
            // on a first failed load data stays null.
            if (profileState.status == ResponseStatus.ERROR) {
                value = ProfileSettingsResult(value?.data, ResponseStatus.ERROR)
            } else {
                value = ProfileSettingsResult(ProfileSetting.fromJson(settings, profile), ResponseStatus.SUCCESS)
            }
        }
    }

    fun getProfileSettings(): LiveData<ProfileSettingsResult?> {
        // Marks the result LOADING while keeping previous data, before any fetch is attempted.
        settingsResult.value = ProfileSettingsResult(
            settingsResult.value?.data,
            ResponseStatus.LOADING
        )
        // Without profile JSON no request is made, and the LOADING value stays until all three
        // sources are ready for publish.
        if (rawUserProfile.value == null) return settingsResult
        launch(Dispatchers.Main) {
            val response = ApiClient.get(
                "users/profile/settings?language=%s".format(LanguageProvider.get()),
                RequestKind.NEW
            )
            // A successful reply that is not a JsonResponse is treated as an error.
            if (response.response()?.isSuccessful == true && response is JsonResponse) {
                // Setting rawSettings triggers its source in init, which publishes the merged
                // result.
                rawSettings.value = response.json
            } else {
                settingsResult.value = ProfileSettingsResult(
                    settingsResult.value?.data,
                    ResponseStatus.ERROR
                )
            }
        }
        return settingsResult
    }

    suspend fun saveProfileSettings(settings: Map<String, String>): Boolean {
        val oldProfile = rawUserProfile.value ?: return false
        val patch = JSONObject()
        // The patch only holds keys already in the profile. For example, profile {name:A, bio:B}
        // with settings {bio:C, x:y} gives {name:A, bio:C}, and x is dropped.
        with(oldProfile) {
            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Changed values win, everything else keeps the current profile value
                val newValue = settings[key] ?: oldProfile.optStringOrNull(key)
                // With org.json, putting a null value removes the key, so fields that resolve to
                // null are left out of the patch.
                patch.put(key, newValue)
            }
        }

        val response = ApiClient.post("users/profile/me", patch, RequestKind.NEW)
        // The Boolean reflects only the POST status; the profile reload that follows does not
        // change it.
        val success = response.response()?.isSuccessful == true
        // Reload the profile after a successful save
        if (success) withContext(Dispatchers.Main) { repository.getProfile() }
        return success
    }

    suspend fun saveProfileImage(image: Bitmap) = saveImage(image, "profile/image", "profile.jpg")

    suspend fun saveProfileBanner(image: Bitmap) =
        saveImage(image, "profile/banner", "banner.jpg")

    private suspend fun saveImage(image: Bitmap, path: String, filename: String): String? {
        val stream = ByteArrayOutputStream()
        // Encodes at full JPEG quality into memory before building the multipart body.
        image.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val body = MultipartBuilder()
            .add(MultipartBuilder.FilePart("file", filename, stream.toByteArray(), "image/jpg"))
        // Returns the uploaded image's URL, or null when the upload result is not an UploadResult.
        return (ApiClient.upload(path, body) as? UploadResult)?.url
    }
}
