/*
 * Shows the backend systems held by the activity-scoped PreferencesViewModel as a list and opens a
 * detail screen when one is tapped. The view is inflated and given the adapter first. Once the
 * activity exists, each list emitted by the view model's backendSystems LiveData is pushed into
 * the adapter. Taps come back through the adapter listener, which puts a
 * BackendSystemDetailFragment into the preferences container.
 */
package com.prilavik.one.preferences.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.data.BackendSystem
import com.prilavik.one.databinding.FragmentBackendSystemsBinding
import com.prilavik.one.preferences.viewmodel.PreferencesViewModel
import com.prilavik.one.preferences.view.adapters.BackendSystemsAdapter

internal class BackendSystemsFragment : Fragment() {

    private lateinit var binding: FragmentBackendSystemsBinding
    private lateinit var viewModel: PreferencesViewModel

    /**
     * The adapter calls this on a tap. It hands the tapped system to a new detail fragment in its
     * arguments under the key "system".
     */
    private val adapterListener = object : BackendSystemsAdapter.Listener {
        override fun onBackendSystemClick(backendSystem: BackendSystem) {
            // The host must be a PrilavikActivity or this cast throws. When isActive() is false
            // the tap is dropped and no transaction is started.
            val activity = activity as PrilavikActivity
            if (!activity.isActive()) {
                return
            }
            val fragment = BackendSystemDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable("system", backendSystem)
            fragment.arguments = bundle
            // Replacing the list and adding the transaction to the back stack means Back pops the
            // detail screen and restores this list, with the reverse slide animations.
            activity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.activity_slide_in_from_right,
                    R.anim.activity_slide_out_to_left,
                    R.anim.activity_slide_in_from_left,
                    R.anim.activity_slide_out_to_right
                )
                .replace(R.id.preferences_activity_container, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * The adapter is created on first use and kept for the fragment's lifetime, so a recreated
     * view gets the same adapter instance.
     */
    private val backendSystemsAdapter by lazy {
        BackendSystemsAdapter(adapterListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_backend_systems, container, false)
        binding
                .backendSystemsList.adapter = backendSystemsAdapter
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity as AppCompatActivity
        // Scoping the view model to the activity gives this fragment the same instance that
        // PreferencesFragment loads.
        viewModel = ViewModelProviders.of(activity).get(PreferencesViewModel::class.java)
        viewModel.backendSystems.observe(this, Observer { backendSystemsAdapter.setItems(it) })
    }
}
