package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Used to navigate to a new screen in the application.
 */
class NavigateAction(json: JSONObject, dataVersion: Int, parent: AppField<*>?) : ButtonAction(json, dataVersion, parent) {

    /**
     * Whether the backstack should be cleared when navigating.
     */
    val clearStack: Boolean

    /**
     * The screen name of which we want to navigate to.
     */
    val targetScreen: String?

    init {
        // A missing or non-boolean "ClearStack" is logged and treated as false, so the back stack
        // is kept.
        clearStack = try {
            json.getBoolean("ClearStack")
        } catch (e: JSONException) {
            Logger.error("There was an error parsing NavigateAction data. JSON: ${json.toString()}", e)
            false
        }

        // This is read outside the try, so the target screen is still taken when "ClearStack"
        // fails to parse.
        targetScreen = JsonUtils.getString(json, "TargetScreen")
    }

    /**
     * The navigation is done by the delegate, and its result is returned unchanged.
     */
    override suspend fun execute(
        context: Context,
        delegate: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean = delegate.executeNavigateAction(
        context,
        this,
        descriptor,
        result
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact class is compared, so a NavigateAction never equals another ButtonAction type with
        // the same data.
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as NavigateAction

        if (clearStack != other.clearStack) return false
        if (targetScreen != other.targetScreen) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (if (clearStack) 1 else 0)
        result = 31 * result + (targetScreen?.hashCode() ?: 0)
        return result
    }
}
