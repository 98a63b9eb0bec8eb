/*
 * Keeps the signed-in user's profile (names, image URL, user id, company) in one process-wide
 * object. It is restored from the JSON saved in preferences when the object is first used, and
 * refreshed from the server by load. loadUserData is the common path: it sets the fields, starts
 * the profile image load and saves the raw JSON for the next start. The profile image is published
 * through a LiveData and pushed into every registered ImageView. clear wipes the fields, the
 * registered views and the saved JSON.
 */
package com.prilavik.one.appusage

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.PrilavikOne
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.JsonResponse
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap

object UserData {
    private val lock = Any()

    /**
     * Backed by a WeakHashMap, so a registered view stays in the set only until it is garbage
     * collected; no unregister call is needed.
     */
    private val imageViews = Collections.newSetFromMap<ImageView>(WeakHashMap())

    /**
     * Read under lock, the same lock setNames holds while it writes all three names together.
     */
    var firstName: String? = null
        get() = synchronized(UserData.lock) {
            return field
        }
        private set
    var lastName: String? = null
        get() = synchronized(UserData.lock) {
            return field
        }
        private set

    private val profileImageData = MutableLiveData<Drawable?>()
    /**
     * Kept alongside the LiveData so showProfileImageIn can hand the current drawable to views
     * registered later.
     */
    private var profileImage: Drawable? = null
    fun getProfileImageData(): LiveData<Drawable?> {
        return profileImageData
    }

    private var fullName: String? = null
    var imageUrl: String? = null
        private set
    var oneUserId: Long? = null
        get() = synchronized(UserData.lock) {
            return field
        }
        private set
    var companyName: String? = null
        private set

    /**
     * Set the profile image. This function will for all previously registered image views set the
     * drawable and images registered with them after will automatically set the drawable they were
     * initialized with.
     *
     * @param drawable the drawable to set as the profile image
     */
    fun setProfileImage(drawable: Drawable?) {
        profileImage = drawable
        // LiveData.setValue must be called on the main thread.
        profileImageData.value = drawable

        for (imageView in imageViews) {
            imageView.setImageDrawable(profileImage)
        }
    }

    /**
     * Show the current user's profile image in [imageView]. The image view will be kept up to date
     * with any changes to the user's profile image.
     *
     * @param imageView the image view to show the profile image for
     */
    fun showProfileImageIn(imageView: ImageView) {
        imageView.setImageDrawable(profileImage)
        UserData.imageViews.add(imageView)
    }


    /** Loads the signed-in user's data from the server (users/me); a failed request keeps the stored data. */
    suspend fun load() {
        val response = ApiClient.get("users/me")
        if (response is JsonResponse && response.response()?.isSuccessful == true) {
            withContext(Dispatchers.Main) { loadUserData(response.json) }
        }
    }

    /**
     * Shared by load and the init block. A missing OneUserId becomes 0, not null, so oneUserId is
     * null only before any data is loaded or after clear.
     */
    fun loadUserData(userDataResponse: JSONObject) {
        Logger.log("Obtained user information")
        setNames(
            JsonUtils.getString(userDataResponse, "FirstName"),
            JsonUtils.getString(userDataResponse, "LastName"),
            JsonUtils.getString(userDataResponse, "FullName")
        )
        imageUrl = JsonUtils.getString(userDataResponse, "ImageUrl")
        oneUserId = userDataResponse.optLong("OneUserId", 0L)
        companyName = JsonUtils.getString(userDataResponse, "CompanyName")

        // Must follow the field assignments above, since the image load reads firstName, lastName
        // and imageUrl.
        loadProfileImage()
        // Overwrites the stored copy, so the latest response is what init restores on the next
        // start.
        saveUserData(userDataResponse)
    }

    fun clear() {
        imageViews.clear()
        val editor = AppPreferences.edit()
        // Removing the saved JSON means init finds nothing to restore on the next start.
        editor.remove("com.prilavik.one.PREF_KEY_USER_DATA")
        editor.apply()
        firstName = null
        lastName = null
        fullName = null
        companyName = null
        setProfileImage(null)
        imageUrl = null
        oneUserId = null
    }

    private fun saveUserData(userDataResponse: JSONObject) {
        AppPreferences.edit().putString("com.prilavik.one.PREF_KEY_USER_DATA", userDataResponse.toString()).apply()
    }

    private fun setNames(
        firstName: String?,
        lastName: String?,
        fullName: String?
    ) = synchronized(lock) {
        this.firstName = firstName
        this.lastName = lastName
        this.fullName = fullName
    }

    /**
     * Runs on the main thread in two stages. When both names are non-blank, their initials become
     * a text bitmap; for example, Ada and Lovelace give "AL". Then, if imageUrl is set, the result
     * of ImageLoader.loadImage replaces it. With a blank name and no URL, the image is left
     * unchanged.
     */
    private fun loadProfileImage() = GlobalScope.launch(Dispatchers.Main) {
        val firstInitial = firstName?.takeIf(String::isNotBlank)?.get(0)
        val lastInitial = lastName?.takeIf(String::isNotBlank)?.get(0)
        if (firstInitial != null && lastInitial != null) {
            setProfileImage(
                BitmapDrawable(
                    PrilavikOne.instance.resources,
                    ImageUtils.createTextBitmap("$firstInitial$lastInitial")
                )
            )
        }
        imageUrl?.let {
            setProfileImage(ImageLoader.loadImage(it, width = Int.MIN_VALUE, height = Int.MIN_VALUE, forceNetworkFetch = true))
        }
    }

    init {
        // Removes the older per-field name keys before restoring from the saved JSON; loadUserData
        // then also starts an image load and saves the same JSON back.
        AppPreferences.edit()
            .remove("firstname")
            .remove("lastname")
            .remove("fullname")
            .apply()
        val savedData = AppPreferences.getString("com.prilavik.one.PREF_KEY_USER_DATA", null)
        if (savedData != null) {
            loadUserData(JSONObject(savedData))
        }
    }
}
