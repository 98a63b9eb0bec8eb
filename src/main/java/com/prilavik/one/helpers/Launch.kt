/*
 * Picks the screen for a URI and starts it on the main thread, whatever dispatcher the caller runs
 * on.
 */
package com.prilavik.one.helpers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.prilavik.one.activities.BrowserActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens [uri]: http(s) links in the app's browser screen, anything else in whichever app handles
 * it. Returns false when nothing can open it.
 */
suspend fun Activity.launch(uri: Uri): Boolean = withContext(Dispatchers.Main) {
    // Comparing the lower-cased scheme keeps HTTP and Https links in the app too. A URI without a
    // scheme goes to ACTION_VIEW.
    val scheme = uri.scheme?.lowercase()
    val intent = if (scheme == "http" || scheme == "https") {
        Intent(this@launch, BrowserActivity::class.java).setData(uri)
    } else {
        Intent(Intent.ACTION_VIEW, uri)
    }
    // When no activity resolves the intent, nothing is started and the caller gets false.
    if (intent.resolveActivity(packageManager) == null) {
        false
    } else {
        startActivity(intent)
        true
    }
}
