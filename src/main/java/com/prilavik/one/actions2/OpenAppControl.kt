/*
 * Defines a button that, when run, gives itself to the executor's download method as a
 * DownloadAction. It exposes the app id, version and category id it reads from JSON through that
 * interface, and it keeps a target screen that only takes part in equality and hashing. Two
 * controls are equal only when ButtonAction's checks pass and all four values match.
 */
package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.data.actions.DownloadAction
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.utils.optStringOrNull
import org.json.JSONObject

/**
 * A button whose action runs through the executor's download path. Its four JSON values extend
 * ButtonAction's equality.
 */
class OpenAppControl(json: JSONObject, index: Int, parent: AppField<*>?) : ButtonAction(json, index, parent), DownloadAction {

    override val appId = json.optStringOrNull("AppId")
    val appVersion = json.optStringOrNull("AppVersion")
    val categoryAppId = json.optStringOrNull("CategoryAppId")
    /**
     * Private and never exposed. It is read only by equals and hashCode.
     */
    private val targetScreen = json.optStringOrNull("TargetScreen")

    /**
     * Forwards to appVersion, so the interface value and the public field can never differ.
     * categoryId below works the same way with categoryAppId.
     */
    override val version: String?
        get() = appVersion

    override val categoryId: String?
        get() = categoryAppId

    override suspend fun execute(
        context: Context,
        executor: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean {
        // Passes result through to the executor and returns the executor's boolean unchanged.
        return executor.executeDownloadAction(context, this, descriptor, result)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        if (!super.equals(other)) return false

        other as OpenAppControl

        return appId == other.appId &&
                appVersion == other.appVersion &&
                categoryAppId == other.categoryAppId &&
                targetScreen == other.targetScreen
    }

    /**
     * Starts from ButtonAction's hash and mixes the same four fields that equals compares, in the
     * same order.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (appId?.hashCode() ?: 0)
        result = 31 * result + (appVersion?.hashCode() ?: 0)
        result = 31 * result + (categoryAppId?.hashCode() ?: 0)
        result = 31 * result + (targetScreen?.hashCode() ?: 0)
        return result
    }
}
