/*
 * Lets a fragment tell its host that its step finished, along with the outcome and a mode.
 */
package com.prilavik.one.auth.view.ui

import androidx.fragment.app.Fragment

internal interface FragmentResultListener {
    fun onFragmentResult(fragment: Fragment, success: Boolean = true, mode: Int = 0)
}
