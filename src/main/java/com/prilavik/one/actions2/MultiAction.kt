package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.utils.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Action which executes more than one action when being triggered.
 */
class MultiAction(
    json: JSONObject,
    dataVersion: Int,
    parent: AppField<*>?
) : ButtonAction(json, dataVersion, parent) {

    /**
     * The list of actions to execute.
     */
    val actions: List<Action<*>>

    /**
     * Returns if we have configured any actions to performs at all.
     */
    val isEmpty: Boolean
        get() = actions.isEmpty()

    /**
     * Returns the number of configured actions.
     */
    val actionCount: Int
        get() = actions.size

    /**
     * Completion state returned by [isCompleted].
     */
    private var completed = false

    /**
     * On any JSONException the whole list becomes empty, dropping actions already created. isEmpty
     * and actionCount then report none.
     */
    init {
        val actionKey = "Actions"
        actions = try {
            val array = json.getJSONArray(actionKey)
            val length = array.length()
            val actionList = ArrayList<Action<*>>(length)
            for (i in 0 until length) {
                val actionJson = array.getJSONObject(i)
                // Each child gets this MultiAction as its parent, and list order follows the JSON
                // array.
                // Unknown types and fields that are not actions are left out.
                val action = ActionFactory.create(actionJson, dataVersion, this) as? Action<*>
                if (action != null) actionList.add(action)
            }

            actionList.toList()
        } catch (e: JSONException) {
            Logger.error("There was an error parsing MultiAction data. JSON: ${json.toString()}", e)
            emptyList()
        }
    }

    /**
     * How and in what order the children run is left to the delegate.
     */
    override suspend fun execute(
        context: Context,
        delegate: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean = delegate.executeMultiAction(
        context,
        this,
        descriptor,
        result
    )

    override fun isCompleted(): Boolean = completed

    /**
     * The parent state is set first, then the same value is pushed to every child in list order.
     */
    override fun setCompleted(completed: Boolean) {
        super.setCompleted(completed)
        this.completed = completed
        // Propagate to all contained actions
        for (action in actions) {
            action.setCompleted(completed)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as MultiAction

        // List equality is ordered, so the same actions in a different order do not match.
        if (actions != other.actions) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + actions.hashCode()
        return result
    }

}
