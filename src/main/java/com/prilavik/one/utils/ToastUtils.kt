package com.prilavik.one.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Shows short toasts from any thread; the toast is always made on the main thread.
 */
object ToastUtils {

    /** Shows the string [res]; does nothing without a context. */
    fun show(context: Context?, @StringRes res: Int) {
        context ?: return
        show(context, context.getString(res))
    }

    /** Shows [text]; does nothing without a context. */
    fun show(context: Context?, text: String) {
        val appContext = context?.applicationContext ?: return
        Handler(Looper.getMainLooper()).post { Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show() }
    }
}
