/*
 * A message carrying only the text to show as a toast.
 */
package com.prilavik.one.model

data class ToastMessage(val text: String) : Message()
