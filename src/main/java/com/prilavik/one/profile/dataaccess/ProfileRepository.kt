/*
 * Loads a single channel or user profile from the server and publishes it through LiveData,
 * keeping one repository per profile id and type. Callers get a shared instance from getOrCreate,
 * then call getProfile. getProfile immediately posts a LOADING state that carries the last known
 * profile, then launches a request in the supplied scope on the main dispatcher. When the request
 * finishes, the same LiveData receives SUCCESS with the parsed model, or ERROR with the previous
 * model kept. For the signed-in user's own profile, the raw JSON is also exposed separately.
 */
package com.prilavik.one.profile.dataaccess

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.appusage.UserData
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.ApiClient.RequestKind
import com.prilavik.one.network.JsonResponse
import com.prilavik.one.profile.model.ChannelProfile
import com.prilavik.one.profile.model.ProfileModel
import com.prilavik.one.profile.model.UserProfile
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap

class ProfileRepository private constructor(
    private val profileId: Long,
    private val profileType: ProfileType,
    private val scope: CoroutineScope
) : CoroutineScope by scope {

    companion object {
        // Weakly held, so repositories no longer referenced elsewhere can be collected
        private val instances = Collections.newSetFromMap(WeakHashMap<ProfileRepository, Boolean>())

        /**
         * Lookup scans the live instances in order. A match on both id and type returns the
         * existing repository even when a different scope is passed, so the scope given at
         * creation is the one kept.
         */
        fun getOrCreate(profileId: Long, profileType: ProfileType, scope: CoroutineScope): ProfileRepository {
            var instance = instances.firstOrNull {
                it.profileId == profileId && it.profileType == profileType
            }

            if (instance == null) {
                instance = ProfileRepository(profileId, profileType, scope)
                instances.add(instance)
            }

            return instance
        }
    }

    /**
     * The same object is returned by every getProfile call, so its observers see LOADING followed
     * by SUCCESS or ERROR across repeated loads.
     */
    private val profileResponse = MutableLiveData<ProfileResponse?>()
    private val profileJson = MutableLiveData<JSONObject?>()

    /**
     * Filled only for a USER profile whose id equals UserData.oneUserId; otherwise it stays null.
     */
    internal fun getProfileJson(): LiveData<JSONObject?> = profileJson

    fun getProfile(): LiveData<ProfileResponse?> {
        val currentProfile = profileResponse.value?.channelProfile
        // Assigning value directly requires the main thread. The previous profile is carried along
        // so it can still be shown while loading, and -1 marks that there is no HTTP code yet.
        profileResponse.value = ProfileResponse(-1, currentProfile, ResponseStatus.LOADING)

        launch(Dispatchers.Main) {
            val apiClientResponse = when (profileType) {
                ProfileType.CHANNEL -> {
                    val endpoint = String.format("channels/%d", profileId)
                    ApiClient.request(endpoint, RequestKind.V2)
                }
                ProfileType.USER -> {
                    val endpoint = String.format("users/profile/%d", profileId)
                    ApiClient.request(endpoint, RequestKind.NEW)
                }
            }

            val httpResponse = apiClientResponse.response()

            // Only a successful HTTP status whose response is a JsonResponse gets parsed. Anything
            // else, including a null response, ends in ERROR with code 0 and the prior profile.
            if (httpResponse?.isSuccessful == true && apiClientResponse is JsonResponse) {
                try {
                    val profile = when (profileType) {
                        ProfileType.CHANNEL -> ChannelProfile.map(apiClientResponse.json)
                        ProfileType.USER -> {
                            if (profileId == UserData.oneUserId) {
                                profileJson.value = apiClientResponse.json
                            }
                            UserProfile.parse(apiClientResponse.json)
                        }
                    }
                    profileResponse.value = ProfileResponse(httpResponse.code(), profile, ResponseStatus.SUCCESS)
                } catch (e: IllegalArgumentException) {
                    Logger.error("Error creating profile.", e, "ProfileRepository")
                    // Only IllegalArgumentException from mapping or parsing is caught here. Code
                    // -1 separates a parse failure from a failed request, which uses 0.
                    profileResponse.value = ProfileResponse(-1, currentProfile, ResponseStatus.ERROR)
                }
            } else {
                profileResponse.value = ProfileResponse(0, currentProfile, ResponseStatus.ERROR)
            }
        }

        return profileResponse
    }

    /**
     * Sends the subscribe state of the given channel to the server and returns whether the
     * request succeeded.
     */
    suspend fun toggleSubscribe(channelId: Long, subscribe: Boolean): Boolean {
        val endpoint = String.format("channels/%d/subscribe", channelId)
        val apiClientResponse = ApiClient.request(endpoint, subscribe)
        // A null response counts as failure.
        return apiClientResponse.response()?.isSuccessful == true
    }

    /**
     * statusCode holds the HTTP code on success, 0 for a failed request, and -1 while loading or
     * after a parse error.
     */
    data class ProfileResponse(val statusCode: Int, val channelProfile: ProfileModel?, val status: ResponseStatus)

    enum class ResponseStatus {
        LOADING, ERROR, SUCCESS
    }
}
