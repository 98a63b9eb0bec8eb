package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions2.AppField
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * The view of a field [oneControl]. It builds its content with [render] when it is first attached
 * to a window, and shows the values of its view model with [bindData] on every attach. Coroutines
 * it launches run on Main and stop when it is detached.
 *
 * @param valueSource the view model to show; the app's own view model when null
 * @param container the host of the field, if the view needs it
 * @param actionsContext runs the actions of the field, if it has any
 */
@SuppressLint("ViewConstructor")
abstract class ControlView<out T : AppField<*>>(
    context: Context,
    val cloudApplication: CloudApplication,
    control: T,
    valueSource: ActionDescriptor?,
    protected val fieldContainer: WebControlView? = null,
    protected val actionExecutor: ActionExecutor? = null
) : LinearLayout(context), CoroutineScope {

    /** The field this view shows. */
    val oneControl: T = control

    /** The view model whose values the view shows. */
    val viewModel: ActionDescriptor = valueSource ?: cloudApplication.settings

    private var flags = 0

    /** When set, the view spans the full width of its host, without side margins (flag 1). */
    var fullWidthLayoutFlag: Boolean
        get() = hasFlag(FLAG_FULL_WIDTH)
        set(value) {
            flags = if (value) flags or FLAG_FULL_WIDTH else flags and FLAG_FULL_WIDTH.inv()
        }

    /** Receives the touches of the view, as on a summary card that opens on a tap. */
    var touchListener: View.OnTouchListener? = null
        set(value) {
            field = value
            setOnTouchListener(value)
        }

    private var job = Job()
    private var rendered = false

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /** Whether the layout flag [flag] is set. */
    fun hasFlag(flag: Int): Boolean = flags and flag == flag

    /** Builds the content of the view, once. */
    abstract fun render()

    /** Shows the current values of [viewModel]. */
    abstract fun bindData()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!job.isActive) job = Job()
        if (!rendered) {
            render()
            rendered = true
        }
        bindData()
    }

    override fun onDetachedFromWindow() {
        job.cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        /** The view spans the full width of its host. */
        const val FLAG_FULL_WIDTH = 1
    }
}
