/*
 * Reads one app's JSON into versions, a view model, header settings and a table of screens keyed
 * by name. The "Version" value decides the other version defaults and is passed to ActionFactory
 * and Screen to build controls. After construction, applyResponse merges a server answer into the
 * same view model and screen table. So screens and values can change while the app is in use, and
 * screen access is synchronized on the map.
 */
package com.prilavik.one.model

import android.os.Build
import com.prilavik.one.actions2.Action
import com.prilavik.one.actions2.ActionFactory
import com.prilavik.one.data.ViewModel
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.utils.optStringOrNull
import com.prilavik.one.views.ScreenHeader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * An app of the platform (a micro-app, or the app of a card), read from
 * `{Id, Version, FormatVersion, ServerVersion, IsTouchable, IsEnabled, ViewModel: {...},
 * Methods: [name], AppSettings: {...}, HeaderAction: {...}, HeaderActionStyle, StartScreen,
 * Screens: [...]}`:
 * its screens, its view model and the server methods that actions may invoke.
 *
 * @throws JSONException when the JSON has no Id
 */
open class CloudApplication(json: JSONObject) {

    /** The app's identity as the server knows it. */
    class AppInfo(val id: String)

    /** The app's id. */
    val id: String = json.getString("Id")

    /**
     * Wraps the same id read just above, so the two always match.
     */
    val appInfo = AppInfo(id)

    /**
     * Example: {"Version": 5} gives formatVersion 5 and server version 5, because both default to
     * this value. An app with no "Version" gets 8 for all three.
     */
    private val version: Int = json.optInt("Version", CURRENT_VERSION)

    /**
     * Falls back to the data version read just above, not to CURRENT_VERSION.
     */
    private val formatVersion: Int = json.optInt("FormatVersion", version)

    /**
     * Defaults to true, so an app without the key is touchable.
     */
    private val touchable: Boolean = json.optBoolean("IsTouchable", true)

    /** Whether the app's actions are enabled. */
    val isEnabled: Boolean = json.optBoolean("IsEnabled", true)

    /** The app's view model, which its fields show and its actions change. */
    val settings = ActionDescriptor(
        json.optJSONObject("ViewModel"),
        id,
        json.optInt("ServerVersion", version),
        methods = json.optJSONArray("Methods").strings()
    )

    /** The app's texts for the text keys of its actions. */
    val appSettings = AppSettings(json.optJSONObject("AppSettings"))

    /** The action shown in the header of the app's screens, if any. */
    val headerAction: Action<*>? =
        json.optJSONObject("HeaderAction")?.let { ActionFactory.create(it, version) as? Action<*> }

    /** How the header action is drawn: 0 plain, 1 on a round background. */
    val headerActionStyle: ScreenHeader.ActionStyle =
        ScreenHeader.ActionStyle.values().getOrElse(json.optInt("HeaderActionStyle")) { ScreenHeader.ActionStyle.PLAIN }

    /** The device the app runs on, as a view model for fields that show it. */
    val deviceInfo: ActionDescriptor? by lazy {
        // Built the first time deviceInfo is read and reused after that. It takes the app's id and
        // server version and passes the app's own view model as the last argument.
        ActionDescriptor(
            JSONObject()
                .put("Platform", "Android")
                .put("Model", Build.MODEL)
                .put("OsVersion", Build.VERSION.RELEASE)
                .put("Language", LanguageProvider.get()),
            id,
            settings.serverVersion,
            settings
        )
    }

    /** The name of the screen a micro-app opens on. */
    val startScreen: String = json.optStringOrNull("StartScreen") ?: "MainScreen"

    /**
     * A LinkedHashMap keeps the screens in first-added order. Putting a screen under an existing
     * name replaces it but keeps that name's original position.
     */
    private val screens = LinkedHashMap<String, Screen>()

    /**
     * Runs after every property initializer above, so version is already set when the screens are
     * built.
     */
    init {
        json.optJSONArray("Screens")?.let { addScreens(it) }
    }

    /** The data version of the app, which decides the JSON keys of its controls. */
    fun getVersion(): Int = version

    /** The version of the format the app's screens are laid out in. */
    fun formatVersion(): Int = formatVersion

    /** Whether a tap on the app's summary opens its detail screen. */
    fun isTouchable(): Boolean = touchable

    /** The screen named [name], or null when the app has none of that name. */
    fun findScreen(name: String): Screen? = synchronized(screens) { screens[name] }

    /**
     * Applies the server's answer [json] to an invoked method [vm]: its `ViewModel` values go into
     * the app's view model, its `Screens` replace the screens of the same name, and `Completed`
     * marks the call completed. False when the answer cannot be read.
     */
    fun applyResponse(json: JSONObject, vm: ViewModel): Boolean = try {
        // Values are merged key by key. Keys the answer does not name keep their old values in the
        // view model.
        json.optJSONObject("ViewModel")?.let { values ->
            values.keys().forEach { key -> settings.setValue(key, values.get(key)) }
        }
        // A JSONException here, such as from a non-object entry, leaves the values from the step
        // above and any screens already added in place. The method then returns false.
        json.optJSONArray("Screens")?.let { addScreens(it) }
        // Without "Completed" the call keeps its current completed state.
        vm.completed = json.optBoolean("Completed", vm.completed)
        // Even an answer with none of the three keys counts as applied.
        true
    } catch (e: JSONException) {
        false
    }

    /**
     * Screens are built one by one and each is stored as soon as it is built. A failure partway
     * leaves the earlier ones stored.
     */
    private fun addScreens(array: JSONArray) {
        for (i in 0 until array.length()) {
            // Built outside the lock, so only the map write is synchronized.
            val screen = Screen(array.getJSONObject(i), version)
            synchronized(screens) { screens[screen.name] = screen }
        }
    }

    /**
     * A missing "Methods" array gives an empty list. An entry getString cannot read throws out of
     * the constructor.
     */
    private fun JSONArray?.strings(): List<String> =
        this?.let { array -> (0 until array.length()).map { array.getString(it) } } ?: emptyList()

    private companion object {
        /** The data version of apps that do not give one. */
        const val CURRENT_VERSION = 8
    }
}
