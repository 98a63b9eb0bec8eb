/*
 * A dialog message with an optional title, text, three optional buttons and a cancel callback.
 */
package com.prilavik.one.model

data class AlertMessage(
    val title: String? = null,
    val message: String? = null,
    val positive: AlertAction? = null,
    val negative: AlertAction? = null,
    val neutral: AlertAction? = null,
    val cancel: (() -> Unit)? = null
) : Message()
