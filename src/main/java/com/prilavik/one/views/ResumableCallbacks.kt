/*
 * Minimal pause/resume pair for objects needing only those two events.
 */
package com.prilavik.one.views

interface ResumableCallbacks {
    fun onPause()
    fun onResume()
}
