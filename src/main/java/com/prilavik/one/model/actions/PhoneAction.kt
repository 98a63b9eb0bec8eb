package com.prilavik.one.model.actions

/**
 * An action that dials a phone number.
 */
interface PhoneAction {
    /** The phone number, or the binding that resolves to it. */
    fun target(): String?
}
