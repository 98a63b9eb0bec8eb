/*
 * Registration step, where the user picks a four-digit PIN with one character per PinEditText. It
 * inflates through data binding so the layout binds to the activity-scoped PinViewModel, which is
 * reset whenever this screen's activity is created. Text watchers move focus forward as each box
 * receives a character, and each box's gotoPreviousAction moves focus back. When the view model
 * reports registered, the base class animates the check mark and notifies the activity.
 */
package com.prilavik.one.auth.view.ui

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.auth.viewmodel.PinViewModel
import com.prilavik.one.databinding.PinRegisterBinding
import com.prilavik.one.views.ScreenHeader
import kotlinx.coroutines.launch

class PinRegistrationFragment : PinBaseFragment() {
    private lateinit var viewModel: PinViewModel
    private lateinit var binding: PinRegisterBinding
    override val layoutId = R.layout.fragment_pin_register

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Replaces the base inflation so the binding object is kept for assigning its viewModel.
        binding = DataBindingUtil.inflate(inflater, layoutId, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let { act ->
            viewModel = ViewModelProviders.of(act).get(PinViewModel::class.java)
            // Runs before the binding is assigned, so the layout's first bound values are the ones
            // left after resetPin.
            viewModel.resetPin()

            binding.viewModel = viewModel
            // Backward chain: second to first, third to second, fourth to third; the first box
            // gets no previous action here.
            requireView().findViewById<PinEditText>(R.id.second_digit)
                .gotoPreviousAction = {
                    setCurrentFocus(requireView().findViewById(R.id.first_digit))
                }
            requireView().findViewById<PinEditText>(R.id.third_digit)
                .gotoPreviousAction = {
                    setCurrentFocus(requireView().findViewById(R.id.second_digit))
                }
            requireView().findViewById<PinEditText>(R.id.fourth_digit)
                .gotoPreviousAction = {
                    setCurrentFocus(requireView().findViewById(R.id.third_digit))
                }

            requireView().findViewById<PinEditText>(R.id.first_digit)
                .addTextChangedListener(
                    PinDigitWatcher(
                        requireView().findViewById(R.id.second_digit)
                    )
                )
            requireView().findViewById<PinEditText>(R.id.second_digit)
                .addTextChangedListener(
                    PinDigitWatcher(
                        requireView().findViewById(R.id.third_digit)
                    )
                )
            requireView().findViewById<PinEditText>(R.id.third_digit)
                .addTextChangedListener(
                    PinDigitWatcher(
                        requireView().findViewById(R.id.fourth_digit)
                    )
                )
            // The fourth box points back to the first, closing the forward chain into a loop:
            // 1→2→3→4→1.
            requireView().findViewById<PinEditText>(R.id.fourth_digit)
                .addTextChangedListener(
                    PinDigitWatcher(
                        requireView().findViewById(R.id.first_digit)
                    )
                )

            viewModel.registered.observe(viewLifecycleOwner, Observer {
                if (it != true) return@Observer
                // Runs in the base scope on Dispatchers.Main; it is cancelled with the job in
                // onDestroy.
                launch {
                    val checkmark = requireView().findViewById<ImageView>(R.id.four_digit_check)
                    val focusView = requireView().findViewById<ScreenHeader>(R.id.toolbar)
                    animateCheckAndFocus(
                        checkMarkView = checkmark, focusView = focusView
                    )
                }
            })

            // Focus is recorded before the keyboard is shown, so the delayed show targets
            // first_digit.
            setCurrentFocus(requireView().findViewById(R.id.first_digit))
            setKeyboardVisible(true)
        }

    }

    private inner class PinDigitWatcher(private val toView: View) : DefaultTextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Only a length of exactly 1 advances focus; an emptied box (length 0) or a null
            // Editable leaves it in place.
            if (s?.length == 1) {
                setCurrentFocus(toView)
            }
        }
    }
}
