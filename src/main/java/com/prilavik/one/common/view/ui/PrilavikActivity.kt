package com.prilavik.one.common.view.ui

import androidx.lifecycle.Lifecycle
import com.prilavik.one.common.ui.base.ActivityCallback

/**
 * An activity that hosts fragments of the app's screens.
 */
open class PrilavikActivity : ActivityCallback() {

    /** True while the activity is resumed, so fragments may be committed. */
    fun isActive(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
}
