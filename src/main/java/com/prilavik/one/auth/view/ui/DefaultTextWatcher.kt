package com.prilavik.one.auth.view.ui

import android.text.TextWatcher

/**
 * Default implementation for easy TextWatchers implementation without
 * overriding un-used methods.
 */
internal interface DefaultTextWatcher : TextWatcher {

    /**
     * Empty defaults leave only afterTextChanged for implementers to write.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
