/*
 * An edit text for one PIN field that calls gotoPreviousAction when delete is pressed while the
 * field is empty or the cursor is at the start. It does this by wrapping the keyboard's input
 * connection.
 */
package com.prilavik.one.auth.view.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import androidx.appcompat.widget.AppCompatEditText

internal class PinEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    var gotoPreviousAction: (() -> Unit)? = null

    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        return super.onCreateInputConnection(outAttrs)?.let { PinInputConnection(this, it, true) }
    }

    private class PinInputConnection(private val editText: PinEditText, target: InputConnection ,mutable :Boolean):
        InputConnectionWrapper(target,mutable) {

        override fun sendKeyEvent(event: KeyEvent): Boolean {
            // Only the key-down event triggers the callback, and the event is still passed on
            // afterwards, so the deletion itself goes ahead.
            if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DEL
                && (editText.text.isNullOrEmpty()
                        || (editText.selectionStart == 0 && editText.selectionEnd == 0))) {
                editText.gotoPreviousAction?.invoke()
            }
            return super.sendKeyEvent(event)
        }

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            // Some keyboards delete one character through deleteSurroundingText instead of sending
            // key events. That call is turned into a DEL down/up pair so sendKeyEvent sees it, and
            // the result is true only if both events are accepted.
            return if (beforeLength == 1 && afterLength == 0) {
                sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            } else super.deleteSurroundingText(beforeLength, afterLength)
        }
    }
}
