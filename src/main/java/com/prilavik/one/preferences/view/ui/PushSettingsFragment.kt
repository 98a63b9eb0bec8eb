/*
 * Shows push-notification switches whose checked and enabled states follow LiveData from a
 * PreferencesViewModel shared with the host activity, and sends user changes back. onCreateView
 * inflates the binding before onActivityCreated wires observers and listeners to it. The master
 * switch reports changes through the view model, while the three per-category switches write
 * straight to PushNotificationSettings.
 */
package com.prilavik.one.preferences.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.databinding.FragmentPushSettingsBinding
import com.prilavik.one.preferences.viewmodel.PreferencesViewModel
import com.prilavik.one.preferences.dataaccess.PushNotificationSettings

class PushSettingsFragment : Fragment() {

    private lateinit var viewModel: PreferencesViewModel
    private lateinit var binding: FragmentPushSettingsBinding

    companion object Factory {
        fun newInstance() = PushSettingsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentPushSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so other fragments of the same activity get this same view model
        // instance and its LiveData.
        viewModel =
            ViewModelProviders
                .of(activity as AppCompatActivity)
                .get(PreferencesViewModel::class.java)

        // A null value counts as false, so each switch stays unchecked until its LiveData holds
        // true.
        viewModel.pushLiveData.observe(this, Observer { binding.swPush.isChecked = it == true })
        viewModel.commentsLiveData.observe(this, Observer { binding.swPushComment.isChecked = it == true })
        viewModel.chatLiveData.observe(this, Observer { binding.swPushChat.isChecked = it == true })
        viewModel.mentionLiveData.observe(this, Observer { binding.pushMention.isChecked = it == true })

        viewModel.commentsEnabledLiveData.observe(this, Observer {
            binding.swPushComment.isEnabled = it == true
        })

        viewModel.chatEnabledLiveData.observe(this, Observer {
            binding.swPushChat.isEnabled = it == true
        })

        viewModel.mentionEnabledLiveData.observe(this, Observer {
            binding.pushMention.isEnabled = it == true
        })

        // Fires on every checked change, including one made by the pushLiveData observer above,
        // and passes the new state to the view model.
        binding.swPush.setOnCheckedChangeListener { _, isChecked ->
            viewModel.togglePush(isChecked)
        }
        // Click listeners fire only on user taps, not when an observer sets isChecked, so observer
        // updates are not written back; the switch has already flipped when onClick runs, so
        // isChecked is the new value.
        binding.swPushChat.setOnClickListener { PushNotificationSettings.toggleChat(binding.swPushChat.isChecked) }
        binding.swPushComment.setOnClickListener { PushNotificationSettings.toggleComments(binding.swPushComment.isChecked) }
        binding.pushMention.setOnClickListener { PushNotificationSettings.toggleMention(binding.pushMention.isChecked) }
    }
}
