/*
 * Second PIN step, where the user re-enters the PIN. It shares the activity-scoped PinViewModel
 * with the registration screen, and text typed into the pin_confirm field is pushed into
 * confirmText. The screen reacts to three view-model streams: per-digit indicator colours, a
 * mismatch flag and a feedback state. A mismatch clears the confirmation and runs showPinFailure.
 * Success animates the check mark and reports to the activity. A wrong entry vibrates, shakes the
 * digit row and clears the entry once the shake ends.
 */
package com.prilavik.one.auth.view.ui

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.auth.viewmodel.PinViewModel
import com.prilavik.one.common.notification.ErrorNotifier
import com.prilavik.one.views.ScreenHeader

open class PinConfirmFragment : PinBaseFragment() {
    private lateinit var viewModel: PinViewModel
    override val layoutId = R.layout.fragment_pin_confirm
    /**
     * Resolved from the view on first access, so it must not be read before onViewCreated. The
     * list position is the digit index used by PinConfirmIndicatorObserver.
     */
    internal val confirmViews by lazy {
        listOf(
            requireView().findViewById<ImageView>(R.id.first_confirm),
            requireView().findViewById<ImageView>(R.id.second_confirm),
            requireView().findViewById<ImageView>(R.id.third_confirm),
            requireView().findViewById<ImageView>(R.id.fourth_confirm)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ScreenHeader>(R.id.toolbar)
            .setCustomBackListener(View.OnClickListener { activity?.onBackPressed() })

        confirmViews.forEach {
            // setKeyboardVisible(true) runs before the focus is recorded, but its delayed show
            // reads currentFocus 100 ms later, by then pin_confirm. If nothing was recorded yet,
            // no show is posted.
            it.setOnClickListener { _ ->
                setKeyboardVisible(true)
                setCurrentFocus(requireView().findViewById(R.id.pin_confirm))
            }
        }

        requireView().findViewById<EditText>(R.id.pin_confirm).addTextChangedListener(object : DefaultTextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only differing text is written, so repeating the same string does not re-notify
                // confirmText observers.
                if (viewModel.confirmText.value != s.toString()) {
                    viewModel.confirmText.value = s.toString()
                }
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Passing the activity to ViewModelProviders yields the same PinViewModel instance the
        // registration screen filled. With no activity, nothing here runs and viewModel stays
        // uninitialised.
        activity?.let { act ->
            viewModel = ViewModelProviders.of(act).get(PinViewModel::class.java)
            setCurrentFocus(requireView().findViewById(R.id.pin_confirm))

            viewModel.pinMismatch.observe(viewLifecycleOwner, Observer {
                // Only true acts; false and null are ignored.
                if (it == true) {
                    viewModel.clearConfirmation()
                    showPinFailure()
                }
            })

            // Each indicator LiveData gets its own observer bound to its index, e.g. i = 2 colours
            // third_confirm.
            viewModel.indicatorStates.forEachIndexed { i, liveData ->
                liveData.observe(viewLifecycleOwner, PinConfirmIndicatorObserver(i, this))
            }

            viewModel.feedbackState.observe(viewLifecycleOwner, Observer<Int> { feedbackState ->

                if (feedbackState == null || feedbackState == PinViewModel.FEEDBACK_IDLE) return@Observer

                when (feedbackState) {
                    PinViewModel.FEEDBACK_SUCCESS -> {
                        val checkmark = requireView().findViewById<ImageView>(R.id.four_digit_check)
                        val focusView = requireView().findViewById<ScreenHeader>(R.id.toolbar)
                        animateCheckAndFocus(checkmark, focusView)
                    }
                    PinViewModel.FEEDBACK_WRONG -> {
                        // Without a vibrator service the whole WRONG branch returns here, so
                        // neither the shake nor the clearing runs.
                        val vibrator =
                            activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                                ?: return@Observer
                        // Below API 26 the pattern overload is used. Both paths use the same
                        // timings: wait 0 ms, buzz 70, pause 50, buzz 70, with -1 meaning no
                        // repeat.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            vibrator.vibrate(longArrayOf(0, 70, 50, 70), -1)
                        } else {
                            vibrator.vibrate(
                                VibrationEffect.createWaveform(
                                    longArrayOf(0, 70, 50, 70),
                                    -1
                                )
                            )
                        }
                        val animation: Animation =
                            AnimationUtils.loadAnimation(context, R.anim.shake)
                        animation.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationRepeat(animation: Animation?) {}
                            override fun onAnimationStart(animation: Animation?) {}
                            // The entry is cleared only once the shake finishes, so the digits
                            // remain shown while it plays. The view lookup is null-safe because
                            // the view may be gone by then.
                            override fun onAnimationEnd(animation: Animation?) {
                                viewModel.clearEntry()
                                view?.findViewById<EditText>(R.id.pin_confirm)
                                    ?.text = null
                            }
                        })
                        val container =
                            requireView().findViewById<LinearLayout>(R.id.pin_container)
                        container.startAnimation(animation)
                    }
                }
            })
        }
    }


    /**
     * Default failure path: calls resetPin on the shared view model, shows the error toast and
     * navigates back. Subclasses can override it.
     */
    protected open fun showPinFailure() {
        viewModel.resetPin()
        ErrorNotifier.showToast(R.string.pin_confirm_failed)
        activity?.onBackPressed()
    }
}
