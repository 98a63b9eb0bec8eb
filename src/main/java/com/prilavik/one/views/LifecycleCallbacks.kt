/*
 * Extends the pause/resume pair with create, start, stop, destroy and restart.
 */
package com.prilavik.one.views

import android.os.Bundle

interface LifecycleCallbacks: ResumableCallbacks {
    fun onCreate(savedInstanceState: Bundle)
    fun onStart()
    fun onStop()
    fun onDestroy()
    fun onRestart()
}
