/*
 * Shows the fingerprint registration screen, tints its image with the colour observed from
 * AuthPreferences, and lets the user skip or enable. Either choice shows a toast and then reports
 * back to the host activity.
 */
package com.prilavik.one.auth.view.ui

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.prilavik.one.R
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.utils.ToastUtils
import kotlinx.android.synthetic.main.fragment_fingerprint_register.*

class FingerprintRegisterFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fingerprint_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observer is bound to this fragment's lifecycle, and a null colour leaves the current
        // tint unchanged.
        AuthPreferences.getFingerprintColor().observe(this, Observer {
            if (it == null) {
                return@Observer
            }

            fingerprint_image.setColorFilter(it, PorterDuff.Mode.SRC_ATOP)
        })

        // Skipping reports false through the generic FragmentResultListener.
        button_skip.setOnClickListener {
            activity?.let { ToastUtils.show(it, R.string.fingerprint_toast_disabled) }
            (activity as FragmentResultListener?)?.onFragmentResult(this, false)
        }

        // Enabling calls the single-argument onFragmentResult, which needs the host to be an
        // AuthenticateActivity.
        button_enable.setOnClickListener {
            activity?.let { ToastUtils.show(it, R.string.fingerprint_toast_enabled) }
            (activity as AuthenticateActivity?)?.onFragmentResult(this)
        }
    }
}
