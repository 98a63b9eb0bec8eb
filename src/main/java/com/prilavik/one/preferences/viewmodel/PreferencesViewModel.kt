/*
 * Holds the state of the settings screens in LiveData fields. loadData fetches the account and the
 * backend systems, while updateSettings fetches the push switches. togglePush writes the master
 * switch, and setting retryRequests to true runs both loads again. All calls use ApiClient in
 * viewModelScope, so work stops when the model is cleared. The per-type "enabled" fields all
 * mirror the master switch.
 */
package com.prilavik.one.preferences.viewmodel

import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prilavik.one.R
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.common.notification.ErrorNotifier
import com.prilavik.one.data.BackendSystem
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.JsonResponse
import com.prilavik.one.network.SuccessResponse
import com.prilavik.one.preferences.dataaccess.PushNotificationSettings
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.SystemRegistry
import com.prilavik.one.utils.optStringOrNull
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * The data of the preference screens, shared by the fragments of PreferencesActivity: the user's
 * accounts and support address, the backend systems, the push settings and the security state.
 */
class PreferencesViewModel : ViewModel() {

    /** Set to true to load everything again (the retry row); it is reset once the reload starts. */
    val retryRequests = MutableLiveData<Boolean>()

    /**
     * Starts false so the screen shows no spinner before the first load.
     */
    private val loadingMutable = MutableLiveData(false)

    /** True while [loadData] runs. */
    val loading: LiveData<Boolean> = loadingMutable

    private val loadFailedMutable = MutableLiveData(false)

    /** True when the last [loadData] failed; the screen then offers a retry. */
    val loadFailed: LiveData<Boolean> = loadFailedMutable

    /**
     * Stays null until a load succeeds; a failed load keeps the last list.
     */
    private val backendSystemsMutable = MutableLiveData<List<BackendSystem>?>()

    /** The backend systems the user can store log-in details for; null until loaded. */
    val backendSystems: LiveData<List<BackendSystem>?> = backendSystemsMutable

    private val supportEmailMutable = MutableLiveData<String?>()

    /** The address the "contact support" mail goes to. */
    val supportEmail: LiveData<String?> = supportEmailMutable

    /**
     * Null before the first successful load; after that at least 0.
     */
    private val accountCountMutable = MutableLiveData<Int?>()

    /** How many accounts the user has on the server; null until loaded. */
    val accountCount: LiveData<Int?> = accountCountMutable

    /** True when the user has turned on unlocking with a fingerprint. */
    val isFingerprintEnabled: Boolean
        get() = AppPreferences.getBoolean(AuthenticateActivity.PREF_KEY_FINGERPRINT_ENABLED, false)

    /** True when the platform offers fingerprint authentication (API 23 and later). */
    val canUseFingerprint: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /** What the security screen shows, read when it opens. */
    val securityState: SecurityState
        get() = SecurityState(Token.changePasswordAllowed)

    /**
     * Has no value until the server answers the settings request.
     */
    private val pushMutable = MutableLiveData<Boolean>()

    /** The master push switch, as the server has it. */
    val pushLiveData: LiveData<Boolean> = pushMutable

    /** Push for comments on the user's cards. */
    val commentsLiveData: LiveData<Boolean> = PushNotificationSettings.commentsLiveData

    /** Push for chat messages. */
    val chatLiveData: LiveData<Boolean> = PushNotificationSettings.chatLiveData

    /** Push for mentions. */
    val mentionLiveData: LiveData<Boolean> = PushNotificationSettings.mentionLiveData

    /** The per-type switches can be changed only while the master switch is on. */
    val commentsEnabledLiveData: LiveData<Boolean> = pushLiveData

    /** See [commentsEnabledLiveData]. */
    val chatEnabledLiveData: LiveData<Boolean> = pushLiveData

    /** See [commentsEnabledLiveData]. */
    val mentionEnabledLiveData: LiveData<Boolean> = pushLiveData

    /**
     * Only true starts a reload; the false written back below comes through here again and is
     * ignored.
     */
    private val retryObserver = Observer<Boolean> { retry ->
        if (retry == true) {
            // Reset first so the next true is a new change and starts another reload.
            retryRequests.value = false
            loadData()
            updateSettings()
        }
    }

    init {
        // observeForever has no lifecycle owner, so the observer stays registered until onCleared
        // removes it.
        retryRequests.observeForever(retryObserver)
    }

    override fun onCleared() {
        super.onCleared()
        retryRequests.removeObserver(retryObserver)
    }

    /**
     * Loads the account data and the backend systems from the server; on failure [loadFailed]
     * turns true.
     */
    fun loadData() {
        // The two requests run one after the other, and loading stays true across both. Their
        // failures are silent, so no toast appears.
        viewModelScope.launch {
            loadingMutable.value = true
            val account = ApiClient.get(ACCOUNT_PATH)
            val systems = ApiClient.get(SYSTEMS_PATH)
            loadingMutable.value = false
            try {
                // Both answers must be JSON objects with a 2xx status. An empty body, a
                // SuccessResponse, counts as a failure.
                if (account !is JsonResponse || account.response()?.isSuccessful != true ||
                    systems !is JsonResponse || systems.response()?.isSuccessful != true
                ) {
                    loadFailedMutable.value = true
                    return@launch
                }
                // The list is built before anything is published, so a missing "Systems" array or
                // a bad entry ends in the catch. The earlier values then stay as they were.
                val list = systems.json.getJSONArray("Systems").let { array ->
                    (0 until array.length()).map { BackendSystem(array.getJSONObject(it)) }
                }
                supportEmailMutable.value = account.json.optStringOrNull("SupportEmail")
                // A missing "Accounts" array counts as 0 accounts.
                accountCountMutable.value = account.json.optJSONArray("Accounts")?.length() ?: 0
                // The registry and the LiveData get the same list at the same time.
                SystemRegistry.systems = list
                backendSystemsMutable.value = list
                loadFailedMutable.value = false
            } catch (e: JSONException) {
                loadFailedMutable.value = true
            }
        }
    }

    /** Loads the push settings from the server: the three types and the master switch. */
    fun updateSettings() {
        // The two refreshes are separate coroutines and can finish in either order.
        viewModelScope.launch {
            PushNotificationSettings.refresh()
        }
        viewModelScope.launch {
            val response = ApiClient.getSubscriptions(SUBSCRIPTIONS_PATH, silent = true)
            if (response is JsonResponse && response.response()?.isSuccessful == true) {
                // A missing "Default" key counts as on. A failed request leaves the switch as it
                // was, with no toast.
                pushMutable.value = response.json.optBoolean(PUSH_KEY, true)
            }
        }
    }

    /**
     * Turns all push notifications on or off on the server. [pushLiveData] changes only when the
     * server accepted it (HTTP 200).
     */
    fun togglePush(isOn: Boolean) {
        viewModelScope.launch {
            // Sends the literal true or false as the body.
            val response = ApiClient.setSubscription(PUSH_PATH, isOn.toString(), silent = true)
            // Only an empty-body answer with status 200 counts. A 204, or a 200 with a JSON body,
            // shows the error toast and leaves pushLiveData unchanged.
            if (response is SuccessResponse && response.response()?.code() == 200) {
                pushMutable.value = isOn
            } else {
                ErrorNotifier.showToast(R.string.push_notifications_set_operation_general_error)
            }
        }
    }

    /**
     * The security screen's state.
     *
     * @property changePasswordAllowed whether the server lets the user change the password in the app
     */
    class SecurityState(val changePasswordAllowed: Boolean)

    private companion object {
        /**
         * Relative paths; ApiClient joins them to the server base URL.
         */
        const val ACCOUNT_PATH = "settings/account"
        const val SYSTEMS_PATH = "credential/systems"
        const val SUBSCRIPTIONS_PATH = "profile/subscribed/2"

        /** The master switch is the subscription type 0 ("Default"), next to the per-type ones. */
        const val PUSH_PATH = "profile/subscribe/0/2"
        /**
         * The key read from the subscriptions answer for the master switch.
         */
        const val PUSH_KEY = "Default"
    }
}
