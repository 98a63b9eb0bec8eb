/*
 * Holds the state of the PIN screens and decides the outcome of each entry. Every change to one of
 * the four registration digits recomputes registered. Every change to confirmText redraws the
 * indicators and, once four characters are typed, judges the input. The digits decide what kind of
 * input it is: with all four filled, a new PIN is being confirmed and stored; otherwise the input
 * is compared with the PIN saved in AppPreferences. The observers are added with observeForever in
 * init and removed in onCleared, because a ViewModel has no lifecycle owner of its own.
 */
package com.prilavik.one.auth.viewmodel

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.utils.AppPreferences

/**
 * The PIN of the auth flow, shared by the activity's steps: registration (four digits), their
 * confirmation, which stores the PIN, and the unlock, which checks the input against the stored
 * PIN. The confirmation or unlock input is [confirmText]; the screens follow [indicatorStates],
 * [feedbackState] and [pinMismatch].
 */
class PinViewModel : ViewModel() {

    /** The digits typed on the registration screen, one character each (bound to fragment_pin_register). */
    val firstDigit = MutableLiveData<String>()
    val secondDigit = MutableLiveData<String>()
    val thirdDigit = MutableLiveData<String>()
    val fourthDigit = MutableLiveData<String>()
    /**
     * The positions keep this fixed order, and the new PIN is joined in this order.
     */
    private val digits = listOf(firstDigit, secondDigit, thirdDigit, fourthDigit)

    private val registeredMutable = MutableLiveData(false)

    /** True once all four digits of a new PIN are typed. */
    val registered: LiveData<Boolean> = registeredMutable

    /** The PIN typed to confirm a new PIN or to unlock. */
    val confirmText = MutableLiveData<CharSequence?>()

    private val indicatorStatesMutable = List(PIN_LENGTH) { MutableLiveData<Int>() }

    /** Per typed position: the indicator colour, or null while the position is empty. */
    val indicatorStates: List<LiveData<Int>> = indicatorStatesMutable

    private val feedbackStateMutable = MutableLiveData(FEEDBACK_IDLE)

    /** [FEEDBACK_SUCCESS] for a right PIN, [FEEDBACK_WRONG] for a wrong one, else [FEEDBACK_IDLE]. */
    val feedbackState: LiveData<Int> = feedbackStateMutable

    private val pinMismatchMutable = MutableLiveData(false)

    /** True when the confirmation differs from the new PIN, or after too many wrong PINs on unlock. */
    val pinMismatch: LiveData<Boolean> = pinMismatchMutable

    /**
     * Counts wrong unlock entries in a row; a right PIN resets it, and so does reaching the limit.
     */
    private var failedAttempts = 0

    private val digitObserver = Observer<String> {
        // Each digit field must hold exactly one character; for example "1", "2", "", "4" gives
        // false.
        registeredMutable.value = digits.all { it.value?.length == 1 }
    }
    private val confirmObserver = Observer<CharSequence?> { onConfirmText(it?.toString().orEmpty()) }

    init {
        digits.forEach { it.observeForever(digitObserver) }
        confirmText.observeForever(confirmObserver)
    }

    private fun onConfirmText(entered: String) {
        val filled = ContextCompat.getColor(PrilavikOne.instance, R.color.pin_indicator_filled)
        // For example, "12" colours positions 0 and 1 and sets positions 2 and 3 to null.
        indicatorStatesMutable.forEachIndexed { i, state -> state.value = if (i < entered.length) filled else null }
        // Nothing is judged unless exactly four characters are typed, so shorter and longer input
        // both return here.
        if (entered.length != PIN_LENGTH) return

        val newPin = digits.joinToString("") { it.value.orEmpty() }
        // A complete new PIN exists only during registration, so this branch is the confirmation
        // step and the else branches are the unlock.
        if (newPin.length == PIN_LENGTH) {
            // Confirming a new PIN
            if (entered == newPin) {
                AppPreferences.edit().putString(AuthenticateActivity.PREF_KEY_PIN, newPin).apply()
                feedbackStateMutable.value = FEEDBACK_SUCCESS
            } else {
                pinMismatchMutable.value = true
            }
        } else if (entered == AppPreferences.getString(AuthenticateActivity.PREF_KEY_PIN, null)) {
            failedAttempts = 0
            feedbackStateMutable.value = FEEDBACK_SUCCESS
        } else if (++failedAttempts >= MAX_FAILED_ATTEMPTS) {
            failedAttempts = 0
            pinMismatchMutable.value = true
        } else {
            feedbackStateMutable.value = FEEDBACK_WRONG
        }
    }

    /** Empties the confirmation or unlock input after a wrong PIN. */
    fun clearEntry() {
        // Setting confirmText triggers confirmObserver, which empties the indicators; an empty
        // string is shorter than four characters, so nothing is judged.
        confirmText.value = ""
        feedbackStateMutable.value = FEEDBACK_IDLE
    }

    /** Empties the confirmation input and ends the mismatch. */
    fun clearConfirmation() {
        pinMismatchMutable.value = false
        clearEntry()
    }

    /** Forgets the new PIN's digits and the confirmation. */
    fun resetPin() {
        digits.forEach { it.value = "" }
        clearConfirmation()
    }

    override fun onCleared() {
        digits.forEach { it.removeObserver(digitObserver) }
        confirmText.removeObserver(confirmObserver)
    }

    companion object {
        const val PIN_LENGTH = 4
        /** Wrong PINs in a row that end the unlock: a full sign-in follows. */
        const val MAX_FAILED_ATTEMPTS = 5
        const val FEEDBACK_SUCCESS = 0
        const val FEEDBACK_WRONG = 1
        const val FEEDBACK_IDLE = 2
    }
}
