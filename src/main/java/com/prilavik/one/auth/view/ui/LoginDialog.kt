/*
 * Builds, at construction, a non-cancelable AlertDialog with username and password fields stacked
 * vertically, the username prefilled from the decoded stored user id. The callbacks are read only
 * when a button is pressed, so callers assign them after construction and before show, as
 * AuthenticateFragment does. OK passes host, realm and both typed values to credentialsCallback;
 * Cancel invokes cancelCallback.
 */
package com.prilavik.one.auth.view.ui

import android.content.Context
import android.net.Uri
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.R
import com.prilavik.one.appusage.UserId

/**
 * Dialog asking for credentials on an HTTP authentication request.
 */
class LoginDialog(context: Context, private val host: String?, private val realm: String?) {

    /**
     * Receives host, realm, username and password, in that order.
     */
    var credentialsCallback: ((String?, String?, String, String) -> Unit)? = null
    var cancelCallback: (() -> Unit)? = null

    private val dialog: AlertDialog
    private val usernameView: EditText
    private val passwordView: EditText

    init {
        usernameView = EditText(context)
        usernameView.hint = "Username"
        UserId.encodedUserId?.let {
            usernameView.setText(Uri.decode(it))
        }
        passwordView = EditText(context)
        passwordView.hint = "Password"
        // The password variation masks the typed characters.
        passwordView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val loginView = LinearLayout(context)
        loginView.orientation = LinearLayout.VERTICAL
        loginView.addView(usernameView)
        loginView.addView(passwordView)
        dialog = AlertDialog.Builder(context)
                .setTitle(R.string.authentication_title)
                .setView(loginView)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_text) { _, _ ->
                    credentialsCallback?.invoke(host, realm, usernameView.text.toString(), passwordView.text.toString())
                }
                .setNegativeButton(R.string.cancel_text) { _, _ ->
                    cancelCallback?.invoke()
                }
                .setOnCancelListener { cancelCallback?.invoke() }
                .create()
    }

    fun show() {
        dialog.show()
        // Focus goes to the first field still needing input: the username when no user id is
        // stored, otherwise the password.
        if (UserId.encodedUserId.isNullOrBlank()) {
            usernameView.requestFocus()
        } else {
            passwordView.requestFocus()
        }
    }
}
