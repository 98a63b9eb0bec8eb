/*
 * Wraps the runtime-permission flow for one activity and keeps the permission being asked for in
 * pending. request reports at once when the permission is already held and otherwise shows the
 * system dialog. onRequestPermissionsResult reports the answer or, after a refusal with no
 * rationale to show, opens the app's settings screen. onActivityResult then checks the permission
 * again on return. The activity must forward both callbacks, and destroy drops the reference.
 */
package com.prilavik.one.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Runs runtime-permission requests for an activity. The activity routes its results here: the
 * permission dialog answers with request code [REQUEST_PERMISSION]; after a permanent refusal the
 * app's system settings are opened with [REQUEST_SETTINGS]. The outcome goes to the activity when
 * it is a [PermissionResultListener].
 */
class PermissionsDelegate private constructor(private var activity: Activity?) {

    /** Told whether a requested permission was granted. */
    interface PermissionResultListener {
        /** [permission] was granted or refused. */
        fun onPermissionResult(permission: String, granted: Boolean) {}
    }

    /**
     * Holds one permission at a time; a second request before the answer replaces it.
     */
    private var pending: String? = null

    /** Asks for [permission] unless it is already granted. */
    fun request(permission: String) {
        val activity = activity ?: return
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            report(permission, true)
        } else {
            pending = permission
            ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_PERMISSION)
        }
    }

    /** Takes the activity result of [REQUEST_PERMISSION] or [REQUEST_SETTINGS]. */
    fun onActivityResult(requestCode: Int) {
        val activity = activity ?: return
        // Results that arrive with no pending permission, or with other request codes, leave
        // pending as it is and report nothing.
        val permission = pending ?: return
        if (requestCode == REQUEST_PERMISSION || requestCode == REQUEST_SETTINGS) {
            pending = null
            // The settings screen gives no grant result, so the permission state is read again
            // here.
            report(permission, ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
        }
    }

    /**
     * Takes the answer to the permission dialog. After a permanent refusal the app's settings are
     * opened so that the user can grant it there.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val activity = activity ?: return
        if (requestCode != REQUEST_PERMISSION) return
        val permission = permissions.firstOrNull() ?: return
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        // A refusal with no rationale to show is treated as permanent. pending stays set so that
        // onActivityResult reports once the user returns from settings.
        if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
            // When no activity handles the settings intent, the refusal is reported at once
            // instead.
            if (settings.resolveActivity(activity.packageManager) != null) {
                activity.startActivityForResult(settings, REQUEST_SETTINGS)
                return
            }
        }
        pending = null
        report(permission, granted)
    }

    /** Releases the activity; later results are ignored. */
    fun destroy() {
        activity = null
        pending = null
    }

    private fun report(permission: String, granted: Boolean) {
        (activity as? PermissionResultListener)?.onPermissionResult(permission, granted)
    }

    companion object {
        /** The request code of the permission dialog. */
        const val REQUEST_PERMISSION = 42

        /** The request code of the app's system settings screen. */
        const val REQUEST_SETTINGS = 44

        /** A delegate for [activity]. */
        fun create(activity: Activity): PermissionsDelegate = PermissionsDelegate(activity)
    }
}
