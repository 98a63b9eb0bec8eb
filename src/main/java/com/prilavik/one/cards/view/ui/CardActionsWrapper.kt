/*
 * Renders a card's visible actions as a row of up to two tappable buttons, plus a middle button
 * that opens a single-choice dialog listing any further actions. refreshButtons runs on each
 * attach to the window. It filters the actions through LanguageProvider, hides the whole row when
 * none pass, sets button visibility from the count, fills the left and right buttons, and hands
 * the rest to the overflow adapter. Each action tap launches executeAction on the supplied
 * coroutine scope, and remote icons also load there. Each button's children are read by position:
 * index 0 is the icon TextView and index 1 is the label.
 */
package com.prilavik.one.cards.view.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.get
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.imagetools.ImageUtils.applyTo
import com.prilavik.one.imagetools.ImageUtils.defaultActionIconSize
import com.prilavik.one.imagetools.ImageUtils.getImageDrawable
import com.prilavik.one.model.Card
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.actions2.Action
import com.prilavik.one.actions2.AppField
import com.prilavik.one.model.actions.TextAction
import com.prilavik.one.utils.LanguageProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Displays up to two action buttons and, if more than two actions are visible,
 * a menu button that lists the remaining actions.
 */
@SuppressLint("ViewConstructor")
internal class CardActionsWrapper(
    context: Context,
    private val card: Card,
    private val actions: List<Action<*>>,
    private val actionsContext: ActionExecutor,
    private val coroutineScope: CoroutineScope
) :
    LinearLayout(context) {
    init {
        // This must run before any lazy button lookup below, because findViewById only finds views
        // once the layout has been inflated into this wrapper.
        inflate(context, R.layout.action_buttons, this)
    }

    private val leftButton: RelativeLayout by lazy { findViewById<RelativeLayout>(R.id.left_action_button) }
    private val rightButton: RelativeLayout by lazy { findViewById<RelativeLayout>(R.id.right_action_button) }
    /**
     * The click listener is attached on first access, which happens in updateButtonVisibility.
     */
    private val middleButton: View by lazy {
        findViewById<View>(R.id.middle_action_button).apply {
            setOnClickListener {
                // The dialog is rebuilt on every tap, so it shows the adapter's current contents;
                // -1 means no item starts checked.
                AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_more_card)
                    .setSingleChoiceItems(dialogAdapter, -1) { dialog, which ->
                        val menuAction = dialogAdapter.getItem(which)
                        coroutineScope.launch {
                            actionsContext.executeAction(menuAction)
                        }
                        // The dialog closes right away and does not wait for the launched action
                        // to finish.
                        dialog.dismiss()
                    }
                    .create()
                    .show()
            }
        }
    }
    /**
     * appSettings is read from card.data() once, when the adapter is first used, while the other
     * methods call card.data() each time.
     */
    private val dialogAdapter: OverflowActionsAdapter by lazy {
        OverflowActionsAdapter(context, card.data())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Refreshing on every attach lets a detached and reattached wrapper pick up changed
        // visibility rules.
        refreshButtons()
    }


    /**
     * Example with five visible actions: the left button gets index 0, the right gets index 1, and
     * the dialog holds indices 2 to 4.
     */
    fun refreshButtons() {
        val filteredActions = filterVisibleActions(actions)
        val actionCount = filteredActions.count()
        if (actionCount == 0) {
            // GONE also removes the row's space from the parent layout.
            visibility = GONE
            return
        } else {
            visibility = VISIBLE
        }

        updateButtonVisibility(actionCount)

        val leftAction = filteredActions[0]
        updateActionButton(leftAction, leftButton)

        if (filteredActions.count() > 1) {
            val rightAction = filteredActions[1]
            updateActionButton(rightAction, rightButton)
            if (filteredActions.count() > 2) {
                dialogAdapter.setActions(filteredActions.subList(2, filteredActions.count()))
            }
        }
    }

    private fun updateButtonVisibility(actionCount: Int) {
        // With a count of 1, both the middle and right buttons are hidden. With 2, only the right
        // button shows. With 3 or more, both show.
        middleButton.visibility = if (actionCount > 2) {
            VISIBLE
        } else {
            GONE
        }
        rightButton.visibility = if (actionCount == 1) {
            GONE
        } else {
            VISIBLE
        }
    }

    /**
     * filter keeps list order, so the first two accepted actions always take the fixed buttons.
     */
    private fun filterVisibleActions(list: List<Action<*>>) = list.filter { LanguageProvider.accepts(it, card.data(), null) }

    private fun updateActionButton(action: Action<*>, button: RelativeLayout) {
        handleActionIcon(button, action)

        // The label falls back from the translated textKey, to a TextAction's own text, to an
        // empty string.
        val text = action.textKey?.let { translationKey ->
            card.data().appSettings.translate(translationKey)
        } ?: (action as? TextAction)?.text ?: ""

        // This uses androidx's ViewGroup get operator, which throws when the button has fewer than
        // two children.
        val txtView = button[1] as TextView
        txtView.text = text

        // Setting a listener replaces the previous one, so repeated refreshes do not stack click
        // handlers.
        button.setOnClickListener {
            coroutineScope.launch {
                actionsContext.executeAction(action)
            }
        }
        // The card's own enabled state only applies when unlocked and the preference flag is set
        button.isEnabled = if (!PrilavikOne.isLocked && AuthPreferences.getFlag().value == true) card.data().isEnabled else true


        // A null alignment leaves the button's gravity and the label's alignment as they were.
        action.alignment?.let { alignment ->
            when (alignment) {
                AppField.Alignment.Left -> {
                    button.gravity = Gravity.START or Gravity.TOP
                    txtView.textAlignment = LinearLayout.TEXT_ALIGNMENT_TEXT_START
                }
                AppField.Alignment.Right -> {
                    button.gravity = Gravity.END or Gravity.TOP
                    txtView.textAlignment = LinearLayout.TEXT_ALIGNMENT_TEXT_END
                }
                AppField.Alignment.Center -> {
                    button.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                    txtView.textAlignment = LinearLayout.TEXT_ALIGNMENT_CENTER
                }
            }
        }
    }

    private fun handleActionIcon(button: RelativeLayout, action: Action<*>) {
        // The icon is drawn as a compound drawable on a TextView, not in an ImageView.
        val image = button.getChildAt(0) as TextView

        action.icon?.let { iconField ->
            if (!iconField.isVisible) {
                // This return leaves handleActionIcon entirely, so the view keeps whatever
                // visibility it already had.
                return
            }
            image.visibility = VISIBLE

            // A drawable available from the icon field is used first; otherwise the URL is
            // resolved from the card's app settings, and without a URL no drawable is set.
            val bitmapDrawable = getImageDrawable(iconField)
            if (bitmapDrawable != null) {
                bitmapDrawable.applyTo(image)
            } else {
                val url = iconField.resolveUrl(card.data().appSettings) ?: return
                coroutineScope.launch {
                    val drawable =
                        ImageLoader.loadImage(image, url, width = defaultActionIconSize, height = defaultActionIconSize)
                    // The loaded image becomes the start-side compound drawable at its intrinsic
                    // bounds.
                    image.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
                }
            }
        }
    }

    private class OverflowActionsAdapter(context: Context, cloudApplication: CloudApplication) :
        ArrayAdapter<Action<*>>(context, 0) {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private val appSettings = cloudApplication.appSettings
        /**
         * Clearing before adding replaces the overflow list instead of appending to it.
         */
        fun setActions(actions: List<Action<*>>) {
            clear()
            addAll(actions)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled through convertView, so every field below is rewritten for each
            // position.
            val newView =
                convertView ?: inflater.inflate(R.layout.action_list_item, parent, false)
            val textView: TextView = newView.findViewById(R.id.action_item)
            val image: ImageView = newView.findViewById(R.id.action_item_image)

            val action = getItem(position)
            if (action != null) {
                val text = action.textKey?.let { translationKey ->
                    appSettings.translate(translationKey)
                } ?: (action as? TextAction)?.text ?: ""

                textView.text = text
                // applyTo reports whether an icon was drawn, and the ImageView is hidden otherwise
                // so a recycled row does not show a stale icon.
                val imageDrawn = action.icon.applyTo(image, appSettings)
                image.visibility = if (imageDrawn) VISIBLE else GONE
            }

            return newView
        }

    }
}
