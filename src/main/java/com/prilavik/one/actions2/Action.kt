package com.prilavik.one.actions2

import android.content.Context
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.optStringOrNull
import com.prilavik.one.views.ControlView
import org.json.JSONObject

/**
 * Base class for all action JSON types.
 */
abstract class Action<out T : ControlView<*>> : AppField<T> {
    
    @Suppress("PropertyName")
    abstract val tag: String?
    
    @Suppress("PropertyName")
    abstract val icon: ImageControl?

    abstract val presetStyle: PresetStyle?

    abstract val alignment: Alignment?

    /** The app text key of the action's label, translated through the app's settings. */
    var textKey: String? = null
        private set

    private var completed = false

    open var required: Boolean = false

    open var locked: Boolean = false

    // Locked when this action is locked itself or its parent multi action is locked
    open val isLockedByParent: Boolean
        get() {
            val par = parent
            // A non-MultiAction parent ends the walk. Each MultiAction ancestor is checked in
            // turn, and this action's own flag locks it regardless.
            return (par != null && par is MultiAction && par.isLockedByParent) || locked
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // The exact class match keeps equality symmetric: a subclass instance never equals a base
        // instance.
        if (javaClass != other?.javaClass) return false

        if (!super.equals(other)) return false

        other as Action<*>

        // Compares required, tag and icon on top of the id and visibleBinding check in
        // super.equals. hashCode below mixes the same set.
        return required == other.required &&
                tag == other.tag &&
                icon == other.icon
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (tag?.hashCode() ?: 0)
        result = 31 * result + (icon?.hashCode() ?: 0)
        result = 31 * result + (if (required) 1 else 0)
        return result
    }

    protected constructor(parent: AppField<*>?) : super(parent)
    
    constructor(json: JSONObject, index: Int, parent: AppField<*>?) : super(json, index, parent) {
        textKey = json.optStringOrNull("TextKey")
    }

    /** Whether the action has run to its end. */
    open fun isCompleted(): Boolean = completed

    open fun setCompleted(completed: Boolean) {
        this.completed = completed
    }
    
    abstract suspend fun execute(
        context: Context,
        executor: ActionsDelegate,
        descriptor: ActionDescriptor,
        result: ActionsDelegate.ActionResult
    ): Boolean

    enum class PresetStyle {
        Default,
        Transparent;

        companion object {
            /**
             * Maps by ordinal, so reordering the constants changes what stored indexes mean. Index
             * 1 gives Transparent; index 2 logs a warning and gives Default.
             */
            fun fromIndex(index: Int): PresetStyle {
                return if (index < values().size) {
                    values()[index]
                } else {
                    Logger.warn("Unrecognized value for PresetStyle. Needs to be smaller than ${values().size}. Actual value was: $index")
                    Default
                }
            }
        }
    }
}
