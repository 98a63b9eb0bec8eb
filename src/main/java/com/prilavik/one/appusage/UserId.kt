/*
 * Holds the user id in memory and in preferences; the first read loads it, moving any value over
 * from an older key, and encodedUserId returns it passed through Uri.encode.
 */
package com.prilavik.one.appusage

import android.net.Uri
import com.prilavik.one.utils.AppPreferences

object UserId {

    private var userId: String? = null

    val encodedUserId: String?
        get() {
            return loadUserId()?.let { Uri.encode(it) }
        }

    fun setUserId(id: String?) {
        storeUserId(id)
    }

    @Synchronized
    private fun loadUserId(): String? {
        // Reloads only while the cached value is null. An id stored under the old key is copied to
        // the new key and used as its default, and then the old key is deleted.
        if (userId == null) {
            //Conversion of older key
            val oldKey = AppPreferences.getString("UserEmailAddress", null)
            if (oldKey != null) {
                AppPreferences.edit().putString("com.prilavik.one.PREF_KEY_USER_ID", oldKey).apply()
            }
            //End of conversion
            userId = AppPreferences.getString("com.prilavik.one.PREF_KEY_USER_ID", oldKey)

            AppPreferences.edit().remove("UserEmailAddress").apply() //Only used for conversion, so remove after that
        }
        return userId
    }

    @Synchronized
    private fun storeUserId(value: String?) {
        AppPreferences.edit().putString("com.prilavik.one.PREF_KEY_USER_ID", value).apply()
        userId = value
    }
}
