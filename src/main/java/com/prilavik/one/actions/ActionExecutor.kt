package com.prilavik.one.actions

import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.actions2.Action

interface ActionExecutor {
    /**
     * Callers may omit the descriptor, which then defaults to null. A null action counts as
     * handled.
     */
    suspend fun executeAction(action: Action<*>?, descriptor: ActionDescriptor? = null): Boolean
    fun cancel()
}
