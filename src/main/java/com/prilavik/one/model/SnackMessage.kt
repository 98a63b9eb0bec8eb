/*
 * A snackbar message with text, a delay, a dismiss callback and one action.
 */
package com.prilavik.one.model

data class SnackMessage(val text: String,
                   val delay: Int,
                   val onDismiss: () -> Unit,
                   val actionTitle: String,
                   val action: () -> Unit) : Message()
