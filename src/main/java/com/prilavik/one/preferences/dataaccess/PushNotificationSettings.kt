package com.prilavik.one.preferences.dataaccess

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.R
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.common.notification.ErrorNotifier
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.JsonResponse
import com.prilavik.one.network.SuccessResponse
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.Logger.error as logError
import com.prilavik.one.utils.Logger.log as logInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Store user's push notification settings related to chat, comments and mentions.
 * The [PushNotificationSettings] accesses all these settings in order to keep a central point of managing them.
 *
 * To keep values available throughout the app's runtime [LiveData] properties are used that get synchronized
 * with the backing pref store.
 *
 * [refresh] synchronizes all values
 */
object PushNotificationSettings : CoroutineScope by GlobalScope {

    private val prefs: SharedPreferences = AppPreferences
    private var refreshJob: Deferred<Unit>? = null
    private val lock = Any()

    /**
     * The path uses the enum ordinal, e.g. CommentOnMyCard (1) gives "profile/subscribe/1/2",
     * ChatMessage gives 3 and Mention gives 4.
     */
    private val commentsUrl =
        String.format("profile/subscribe/%d/2", PushType.CommentOnMyCard.ordinal)
    private val chatUrl =
        String.format("profile/subscribe/%d/2", PushType.ChatMessage.ordinal)
    private val mentionUrl =
        String.format("profile/subscribe/%d/2", PushType.Mention.ordinal)

    /**
     * Order matters: the ordinals are used in the subscribe URLs and the names are the JSON keys
     * read in refresh, so reordering or renaming an entry changes both.
     */
    private enum class PushType {
        Default,
        CommentOnMyCard,
        CommentAfterMyComment,
        ChatMessage,
        Mention
    }

    val commentsLiveData: LiveData<Boolean> =
        object : MutableLiveData<Boolean>() {
            // Every value set is also persisted, so the pref store follows the LiveData; a null is
            // stored as false.
            override fun setValue(value: Boolean?) {
                super.setValue(value)
                prefs.edit()
                    .putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_COMMENTS", value ?: false)
                    .apply()
            }
        }.apply { value = prefs.getBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_COMMENTS", false) }

    val chatLiveData: LiveData<Boolean> =
        object : MutableLiveData<Boolean>() {
            override fun setValue(value: Boolean?) {
                super.setValue(value)
                prefs.edit()
                    .putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_CHAT", value ?: false)
                    .apply()
            }
        }.apply { value = prefs.getBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_CHAT", false) }

    val mentionLiveData: LiveData<Boolean> =
        object : MutableLiveData<Boolean>() {
            override fun setValue(value: Boolean?) {
                super.setValue(value)
                prefs.edit()
                    .putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_MENTION", value ?: false)
                    .apply()
            }
        }.apply { value = prefs.getBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_MENTION", false) }

    /**
     * Synchronize current values with backend values
     *
     * @param silent If true it will not notify user about errors.
     */
    suspend fun refresh(silent: Boolean = false) {
        synchronized(lock) {
            // Concurrent callers share one in-flight request, so only the first caller's silent
            // flag applies to it.
            refreshJob = refreshJob ?: async {
                val response = ApiClient.getSubscriptions("profile/subscribed/2", silent = silent)
                if (response is JsonResponse) {
                    try {
                        response.json.run {
                            // getBoolean throws if the key is missing or not boolean, so nothing
                            // is updated unless both comments and chat parse.
                            val comments = getBoolean(PushType.CommentOnMyCard.name)
                            val chat = getBoolean(PushType.ChatMessage.name)
                            // optBoolean yields false when Mention is absent, so an older response
                            // still updates the other two values.
                            val mention = optBoolean(PushType.Mention.name)
                            (commentsLiveData as MutableLiveData<Boolean>).postValue(comments)
                            (chatLiveData as MutableLiveData<Boolean>).postValue(chat)
                            (mentionLiveData as MutableLiveData<Boolean>).postValue(mention)
                            // Persists at once, because postValue runs setValue on the main thread
                            // only later.
                            prefs.edit()
                                .putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_COMMENTS", comments)
                                .putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_CHAT", chat)
                                .putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_MENTION", mention)
                                .apply()
                        }
                    } catch (e: JSONException) {
                        logError("Error while trying to parse chat/comment push settings", e)
                    }
                } else if (!silent) {
                    ErrorNotifier.showToast(R.string.toast_error_push_settings_call_failed)
                }
            }
        }

        // This can be null when another caller's await already finished and cleared the shared
        // job; this call then returns without waiting.
        val job = refreshJob
        if (job == null) {
            logError(
                "Something went wrong creating the job to refresh the push notification settings.",
                tag = "PushNotificationSettings"
            )
        } else {
            job.await()
            // Clearing after completion lets the next refresh start a new request instead of
            // reusing the finished job.
            synchronized(lock) {
                if (refreshJob === job) refreshJob = null
            }
        }
    }

    /**
     * Toggle comments push notifications. On failure the user is informed by calling
     * [ErrorNotifier.showToast], unless the [silent] parameter is true.
     * **Note:** the response is not passed as parameter in the [ErrorNotifier] messages.
     *
     * @param isOn Toggle comments on/off
     * @param silent If true it will not notify user about errors.
     */
    fun toggleComments(
        isOn: Boolean,
        silent: Boolean = false
    ) {
        // The LiveData only changes when the backend accepted the change; on failure it keeps the
        // previous value.
        togglePushNotification(commentsUrl, isOn, {
            if (it) {
                (commentsLiveData as MutableLiveData<Boolean>).postValue(isOn)
            }
        }, silent)
    }

    /**
     * Toggle chat push notifications. On failure the user is informed by calling
     * [ErrorNotifier.showToast], unless the [silent] parameter is true.
     * **Note:** the response is not passed as parameter in the [ErrorNotifier] messages.
     *
     * @param isOn Toggle chat on/off
     * @param silent If true it will not notify user about errors.
     */
    fun toggleChat(
        isOn: Boolean,
        silent: Boolean = false
    ) {
        togglePushNotification(chatUrl, isOn, {
            if (it) {
                (chatLiveData as MutableLiveData<Boolean>).postValue(isOn)
            }
        }, silent)
    }

    /**
     * Toggle mention push notifications. On failure the user is informed by calling
     * [ErrorNotifier.showToast], unless the [silent] parameter is true.
     * **Note:** the response is not passed as parameter in the [ErrorNotifier] messages.
     *
     * @param isOn Toggle mention on/off
     * @param silent If true it will not notify user about errors.
     */
    fun toggleMention(
        isOn: Boolean,
        silent: Boolean = false
    ) {
        togglePushNotification(mentionUrl, isOn, {
            if (it) {
                (mentionLiveData as MutableLiveData<Boolean>).postValue(isOn)
            }
        }, silent)
    }

    private fun togglePushNotification(
        url: String,
        isOn: Boolean,
        onAfterListener: ((Boolean) -> Unit)?,
        silent: Boolean
    ) {
        launch(Dispatchers.Main) {
            val response = ApiClient.setSubscription(url, isOn.toString(), silent = silent)
            val result = if (response is SuccessResponse) {
                try {
                    // Only HTTP 200 counts as success; any other status, or no response, is
                    // reported as failure.
                    response.response()?.code() == 200
                } catch (e: JSONException) {
                    logError("Error while trying to set push settings $url", e)
                    false
                }
            } else {
                false
            }

            // The toast is skipped when errors are suppressed for the auth state or the caller
            // asked for silence.
            if (!result && AuthPreferences.suppressErrors().value != true && !silent) {
                ErrorNotifier.showToast(R.string.push_notifications_set_operation_general_error)
            }

            logInfo("Update push settings ($url) complete and onAfterListener is $onAfterListener")
            // Runs on the main dispatcher, after any error toast, with the same result used for
            // the toast.
            onAfterListener?.invoke(result)
        }
    }
}
