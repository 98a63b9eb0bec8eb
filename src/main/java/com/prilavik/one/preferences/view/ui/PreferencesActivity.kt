/*
 * Hosts the settings fragments under a header with a back button and adds the first fragment once.
 */
package com.prilavik.one.preferences.view.ui

import android.os.Bundle
import com.prilavik.one.R
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.views.ScreenHeader

/**
 * The settings screen. Its fragments (PreferencesFragment first, then the ones it opens) replace
 * each other in `preferences_activity_container` and share one PreferencesViewModel.
 */
class PreferencesActivity : PrilavikActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        findViewById<ScreenHeader>(R.id.toolbar).apply {
            setHeaderTitle(getString(R.string.preferences_title))
            setShowBackButton(true)
        }
        // After a recreation the fragment manager restores the fragment already there, so adding
        // another would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.preferences_activity_container, PreferencesFragment())
                .commit()
        }
    }
}
