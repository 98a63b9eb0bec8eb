/*
 * Keeps the server's account settings as one JSON object, loaded from preferences when the object
 * is first used. Each setting built with setting() is a LiveData computed from that object, and it
 * registers a refresher. load and setFlag replace the object and run all refreshers, so every such
 * LiveData updates together. Pref values instead read the object, or a LiveData, at the moment get
 * is called, and loggedIn is changed only by setLoggedIn and setFlag.
 */
package com.prilavik.one.appusage

import android.graphics.Color
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.JsonResponse
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.optStringOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The signed-in user's auth and branding settings, as the server sets them for the account
 * (`account/settings`), kept in AppPreferences and offered as observable values. The values are
 * set on the main thread.
 */
object AuthPreferences {

    private const val KEY_SETTINGS = "com.prilavik.one.PREF_KEY_AUTH_SETTINGS"
    private const val KEY_LOGGED_IN = "com.prilavik.one.PREF_KEY_LOGGED_IN"

    /** A stored value, read when asked for. */
    class Pref<T>(private val read: () -> T?) {
        /** The current value. */
        fun get(): T? = read()
    }

    /**
     * Later replaced only by load and setFlag.
     */
    private var settings = stored()

    /** Sets every setting's LiveData again from [settings]. */
    private val refreshers = mutableListOf<() -> Unit>()

    /**
     * With nothing stored the object is empty, so every setting starts at its default.
     */
    private fun stored(): JSONObject =
        AppPreferences.getString(KEY_SETTINGS, null)?.let { JSONObject(it) } ?: JSONObject()

    /**
     * setting() adds to refreshers, so every property built with it must be declared after
     * refreshers, since object properties initialize in declaration order.
     */
    private fun <T> setting(read: (JSONObject) -> T): LiveData<T> {
        // Starts with the current value and registers a refresher that recomputes it from whatever
        // settings holds at that time.
        val live = MutableLiveData(read(settings))
        refreshers += { live.value = read(settings) }
        return live
    }

    /** The colour `#RRGGBB` stored under [name], or null. */
    private fun JSONObject.color(name: String): Int? =
        optStringOrNull(name)?.let { runCatching { Color.parseColor(it) }.getOrNull() }

    /** The account allows unlocking with a PIN (and fingerprint) instead of a full sign-in. */
    val touchAuthEnabled: LiveData<Boolean> = setting { it.optBoolean("touchAuthEnabled") }

    /** The user must go through the terms of use after signing in or unlocking. */
    val pinAuthRequired: LiveData<Boolean> = setting { it.optBoolean("pinAuthRequired") }

    /** The user has completed the sign-in (set by AuthFlow, cleared by [setFlag]). */
    val loggedIn: LiveData<Boolean> = MutableLiveData(AppPreferences.getBoolean(KEY_LOGGED_IN, false))

    /** The server's `userSignedOut` setting; the open-chat action runs only when it is true. */
    fun userSignedOut(): Pref<Boolean> = Pref { settings.optBoolean("userSignedOut") }

    /**
     * color() turns an unparsable string into null; "#FF8800" gives the opaque colour int
     * 0xFFFF8800.
     */
    private val accentColor: LiveData<Int?> = setting { it.color("accentColor") }

    /** The colour of the fingerprint image: the company accent colour. */
    fun getFingerprintColor(): LiveData<Int?> = accentColor

    /** Fingerprint unlock is allowed for the account (it is part of the PIN/touch unlock). */
    val isFingerprintEnabled: LiveData<Boolean>
        get() = touchAuthEnabled

    /** Whether the account supports fingerprint unlock; the same setting as [isFingerprintEnabled]. */
    fun getFingerprintSupportedLiveData(): LiveData<Boolean> = touchAuthEnabled

    private val suppressErrors: LiveData<Boolean> = setting { it.optBoolean("suppressErrors") }

    /** Failures of background calls are not shown to the user. */
    fun suppressErrors(): LiveData<Boolean> = suppressErrors

    /** The signed-in flag, the same value as [loggedIn]. */
    fun getFlag(): LiveData<Boolean> = loggedIn

    /**
     * Resets the auth data: the signed-in flag goes off and the server's settings are forgotten.
     * Called on the main thread.
     */
    fun setFlag() {
        // Removes both keys, so the next start reads empty settings and a false flag.
        AppPreferences.edit().remove(KEY_SETTINGS).remove(KEY_LOGGED_IN).apply()
        settings = JSONObject()
        // With empty settings each LiveData takes its default: false for the Boolean flags, true
        // for cacheEnabled, and an empty account list.
        refreshers.forEach { it() }
        (loggedIn as MutableLiveData).value = false
    }

    /** The server's `enabled` setting for task cards: task handling applies only when it is true. */
    val isEnabled: LiveData<Boolean> = setting { it.optBoolean("enabled") }

    /** The app works from its stored cards only. */
    val offlineModeEnabled: LiveData<Boolean> = setting { it.optBoolean("offlineModeEnabled") }

    /** The company accounts (channels) the user belongs to; one card stream page each. */
    val accounts: LiveData<List<Account>> = setting { json ->
        val list = json.optJSONArray("accounts")
        (0 until (list?.length() ?: 0)).mapNotNull { i -> list?.optJSONObject(i)?.let { Account.fromJson(it) } }
    }

    /** The URL of the company logo shown in the main toolbar. */
    val companyLogo: LiveData<String?> = setting { it.optStringOrNull("companyLogo") }

    /** The company accent colour. */
    fun accentColor(): Pref<Int?> = Pref { accentColor.value }

    /**
     * Both go through color(), so unparsable values read as null.
     */
    private val defaultBannerColor: LiveData<Int?> = setting { it.color("defaultBannerColor") }
    private val defaultImageColor: LiveData<Int?> = setting { it.color("defaultImageColor") }

    /** The colour of a profile banner that has no picture. */
    fun getDefaultBannerRes(): LiveData<Int?> = defaultBannerColor

    /** The colour of a profile image that has no picture. */
    fun getDefaultImageRes(): LiveData<Int?> = defaultImageColor

    /** The HTTP cache is used (read when Glide is built). */
    val cacheEnabled: LiveData<Boolean> = setting { it.optBoolean("cacheEnabled", true) }

    /** Images are kept in Glide's disk cache. */
    val diskCacheEnabled: Pref<Boolean> = Pref { settings.optBoolean("diskCacheEnabled", true) }

    /** Sets the signed-in flag; on the main thread. */
    internal fun setLoggedIn(value: Boolean) {
        AppPreferences.edit().putBoolean(KEY_LOGGED_IN, value).apply()
        (loggedIn as MutableLiveData).value = value
    }

    /**
     * Loads the account's settings from the server and stores them; also keeps the user's id
     * (UserId). On a failure the stored settings stay.
     */
    suspend fun load() {
        val response = ApiClient.get("account/settings", true)
        // A non-JSON response, a missing raw response or a non-success status all return here, and
        // the old settings are kept.
        if (response !is JsonResponse || response.response()?.isSuccessful != true) return
        val json = response.json
        // LiveData values can be set only on the main thread, so storing and refreshing run there.
        withContext(Dispatchers.Main) {
            // Stored before the refresh, so a restart reads the same settings that the LiveData
            // now show.
            AppPreferences.edit().putString(KEY_SETTINGS, json.toString()).apply()
            settings = json
            refreshers.forEach { it() }
            // Runs after the refreshers, so observers already see the new settings when the user
            // id changes.
            UserId.setUserId(json.optStringOrNull("userId"))
        }
    }
}
