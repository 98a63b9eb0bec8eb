package com.prilavik.one.actions

import com.prilavik.one.R
import com.prilavik.one.common.dialogs.DialogManager
import com.prilavik.one.common.ui.base.ActivityCallback
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.JsonResponse
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.utils.SystemRegistry
import org.json.JSONObject

/**
 * Sends the credentials for one system to the server, shows the outcome in a dialog, and returns
 * true only when a JsonResponse carries Success true.
 */
suspend fun saveSystemCredentials(
    activity: ActivityCallback,
    username: String,
    password: String,
    systemId: String
): Boolean {
    activity.showProgress(activity.getString(R.string.system_login_attempt))

    val body = JSONObject().apply {
        put("username", username)
        put("password", password)
        put("systemId", systemId)
        put("language", LanguageProvider.get())
    }
    val response = ApiClient.request("credential/setcredentials", body)
    // Progress is hidden before any branching, so every outcome clears it, including a response
    // that is not a JsonResponse.
    activity.hideProgress()
    var success = false
    var errorMessage: String? = null
    if (response is JsonResponse) {
        // optBoolean gives false when Success is missing or not a boolean, which leads to the
        // failure dialog.
        success = response.json.optBoolean("Success")

        if (success == true) {
            // The event is logged only when a registered system matches systemId; without a match
            // the success dialog still shows.
            SystemRegistry.systems.find { it.id == systemId }
                ?.logEvent("LogonSavedAndValid")

            DialogManager.show(R.string.system_save_success)
            return success
        } else {
            errorMessage =
                response.json.optString("Message")
        }
    }
    // A blank or missing Message, or a response that is not a JsonResponse, falls back to the
    // generic unsuccessful text.
    DialogManager.show(
        errorMessage?.takeIf {
            it.isNotBlank()
        } ?: activity.getString(R.string.system_save_unsuccessful)
    )
    return success
}
