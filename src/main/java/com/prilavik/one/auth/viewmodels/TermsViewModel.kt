/*
 * Drives the terms screen through four LiveData flags and the loaded terms. Loading starts as soon
 * as the view model is built. accept sends back the version and language of the terms that were
 * shown, so the server records acceptance of that exact text. A failure in either request only
 * sets failed, and retry chooses which step to repeat by whether terms are loaded. Both requests
 * run in viewModelScope, so they are cancelled together with the view model.
 */
package com.prilavik.one.auth.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.model.TermsOfUse
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.JsonResponse
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The terms of use step: loads the current terms from the server (`account/terms`, in the
 * language of the Accept-Language header) and posts the user's acceptance (`account/terms/accept`).
 * [onAccepted] runs on the main thread once the server has stored the acceptance.
 */
class TermsViewModel(var onAccepted: () -> Unit) : ViewModel() {

    /** Builds the view model with the action to run after the acceptance. */
    class Factory(private val onAccepted: () -> Unit) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T = TermsViewModel(onAccepted) as T
    }

    private val loadingMutable = MutableLiveData(false)
    private val acceptingMutable = MutableLiveData(false)
    private val termsMutable = MutableLiveData<TermsOfUse?>()
    private val failedMutable = MutableLiveData(false)

    /** True while the terms are being loaded. */
    val loading: LiveData<Boolean> = loadingMutable

    /** True while the acceptance is being sent. */
    val accepting: LiveData<Boolean> = acceptingMutable

    /** The terms, once loaded. */
    val terms: LiveData<TermsOfUse?> = termsMutable

    /** True when loading or accepting failed; [retry] tries again. */
    val failed: LiveData<Boolean> = failedMutable

    /** The tint of the retry button: the company accent colour, if any. */
    val retryButtonTint: LiveData<Int?> = MutableLiveData(AuthPreferences.accentColor().get())

    init {
        load()
    }

    private fun load() = viewModelScope.launch {
        // An earlier failure is cleared first, so the screen leaves its error state while the
        // retry runs.
        failedMutable.value = false
        loadingMutable.value = true
        val response = ApiClient.get("account/terms", true)
        loadingMutable.value = false
        // A response that is not JSON, a missing response or an unsuccessful status all count as
        // failure.
        if (response is JsonResponse && response.response()?.isSuccessful == true) {
            val json = response.json
            termsMutable.value = TermsOfUse(json.getInt("version"), json.getString("content"), json.getString("language"))
        } else {
            failedMutable.value = true
        }
    }

    /** Sends the acceptance of the loaded terms. */
    fun accept() {
        // Without loaded terms there is nothing to accept, so the call does nothing.
        val accepted = termsMutable.value ?: return
        viewModelScope.launch {
            failedMutable.value = false
            acceptingMutable.value = true
            val body = JSONObject().put("version", accepted.version).put("language", accepted.language)
            val response = ApiClient.send("account/terms/accept", body)
            acceptingMutable.value = false
            if (response.response()?.isSuccessful == true) onAccepted() else failedMutable.value = true
        }
    }

    /** Repeats what failed: the loading, or the acceptance of loaded terms. */
    fun retry() {
        // Null terms mean the load failed; otherwise the terms are there, so the acceptance is
        // what failed.
        if (termsMutable.value == null) load() else accept()
    }
}
