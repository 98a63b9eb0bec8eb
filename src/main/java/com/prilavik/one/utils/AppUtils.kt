package com.prilavik.one.utils

import com.prilavik.one.actions2.Action
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication

/**
 * Rules for running the actions of an app.
 */
object AppUtils {

    /**
     * Whether [action] may run in [app]: it is not locked, by itself or by an enclosing multi
     * action, and it is visible for the view model [descriptor] (the app's own view model when
     * null, as the action then runs on it).
     */
    fun isAllowed(action: Action<*>, app: CloudApplication, descriptor: ActionDescriptor?): Boolean =
        !action.isLockedByParent && LanguageProvider.accepts(action, app, descriptor ?: app.settings)
}
