/*
 * Pairs a button label with the callback run when it is chosen.
 */
package com.prilavik.one.model

data class AlertAction(val text: String, val action: () -> Unit)
