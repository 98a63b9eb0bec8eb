/*
 * Shows one system from the "system" argument and saves the typed log-in details. The save runs in
 * a MainScope coroutine that onDestroy cancels. When saveSystemCredentials reports success, the
 * activity-scoped PreferencesViewModel reloads its data and this fragment is popped off the back
 * stack.
 */
package com.prilavik.one.preferences.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.actions.saveSystemCredentials
import com.prilavik.one.common.ui.base.ActivityCallback
import com.prilavik.one.data.BackendSystem
import com.prilavik.one.preferences.viewmodel.PreferencesViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One backend system (the argument "system"): its name and description, and a form for the
 * user's log-in details there. Saving sends them to the server, which checks them; after a
 * success the list is reloaded and the screen closes.
 */
class BackendSystemDetailFragment : Fragment() {

    /**
     * Lives as long as the fragment, not its view; onDestroy cancels it.
     */
    private val scope = MainScope()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_backend_system_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without the argument the layout stays empty and the save button gets no listener.
        val system = requireArguments().getParcelable<BackendSystem>("system") ?: return

        view.findViewById<TextView>(R.id.backend_system_name).text = system.name
        view.findViewById<TextView>(R.id.backend_system_description).text = system.description.orEmpty()
        val username = view.findViewById<EditText>(R.id.backend_system_username)
        val password = view.findViewById<EditText>(R.id.backend_system_password)
        // Only on first creation, so text the user typed is not overwritten after a recreation.
        if (savedInstanceState == null) username.setText(system.userName.orEmpty())

        view.findViewById<Button>(R.id.backend_system_save).setOnClickListener {
            // Taps do nothing when the activity is not an ActivityCallback.
            val activity = activity as? ActivityCallback ?: return@setOnClickListener
            scope.launch {
                // The user name is trimmed but the password is sent exactly as typed.
                val saved = saveSystemCredentials(
                    activity,
                    username.text.toString().trim(),
                    password.text.toString(),
                    system.id
                )
                if (saved) {
                    // Uses the activity's model instance, the one shared with the other preference
                    // screens, so the system list there reloads.
                    ViewModelProviders.of(activity).get(PreferencesViewModel::class.java).loadData()
                    // Popping after the state is saved would throw, so in that case the screen
                    // just stays open.
                    if (!parentFragmentManager.isStateSaved) parentFragmentManager.popBackStack()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a save still in progress together with its success steps.
        scope.cancel()
    }
}
