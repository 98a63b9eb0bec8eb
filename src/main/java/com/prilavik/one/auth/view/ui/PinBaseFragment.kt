/*
 * Shared base for the PIN screens. It inflates the subclass's layoutId, gives each fragment a
 * main-thread coroutine scope whose Job is created in onActivityCreated and cancelled in
 * onDestroy, and handles the soft keyboard. setCurrentFocus records the view that
 * setKeyboardVisible(true) later refocuses and opens the keyboard for, so onResume restores input
 * on the last chosen view. animateCheckAndFocus fades in a check mark, hides the keyboard, and
 * then reports completion to the hosting activity.
 */
package com.prilavik.one.auth.view.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

abstract class PinBaseFragment : Fragment(), CoroutineScope {
    private var currentFocus: View? = null

    protected abstract val layoutId: Int
    /**
     * Assigned only in onActivityCreated, so launching a coroutine before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var job: Job

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(layoutId, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        job = Job()
    }

    override fun onResume() {
        super.onResume()
        // If no focus view has been recorded, nothing is focused and no show request is posted.
        setKeyboardVisible(true)
    }

    protected fun animateCheckAndFocus(checkMarkView: View, focusView: View) {
        checkMarkView.animate().alpha(1f).setDuration(200)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    checkMarkView.visibility = View.VISIBLE
                    // The 100 ms delay follows the 200 ms fade, so the result reaches the activity
                    // about 300 ms after the call. A null activity skips the callback, but an
                    // activity that does not implement FragmentResultListener makes the cast
                    // throw.
                    checkMarkView.postDelayed({
                        (activity as FragmentResultListener?)?.onFragmentResult(this@PinBaseFragment)
                    }, 100)
                }
            })

        // Clearing the recorded view stops a later onResume from reopening the keyboard on a PIN
        // field.
        setCurrentFocus(null)
        focusView.requestFocus()
        setKeyboardVisible(false)
    }

    protected fun setKeyboardVisible(visible: Boolean) {
        // Returns silently when the fragment has no context.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return

        if (visible) {
            currentFocus?.requestFocus()
            // The lambda reads currentFocus when it runs 100 ms later, not when it is posted, so
            // it uses whatever setCurrentFocus stored in between.
            currentFocus?.postDelayed({
                imm.showSoftInput(currentFocus, InputMethodManager.SHOW_IMPLICIT)
            }, 100)
        } else {
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        }
    }

    protected fun setCurrentFocus(view: View?) {
        view?.requestFocus()
        currentFocus = view
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }
}
