/*
 * Shows an email control as a tappable button with a mail icon, the address and optional subtext.
 * render looks up the child views, applies preset style and alignment, and makes each tap run the
 * control's action through the given ActionExecutor. bindData resolves title, address and subtext
 * through viewModel, then adjusts the icon spacing and hides empty subtext. The lateinit views are
 * assigned only in render, so bindData throws if render has not run first.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.resources.Dimens
import com.prilavik.one.imagetools.IconDrawable
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.actions2.Action
import com.prilavik.one.actions2.AppField
import com.prilavik.one.actions2.EmailControl
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
class AppEmailField(
    context: Context,
    cloudApplication: CloudApplication,
    emailAction: EmailControl,
    valueSource: ActionDescriptor?,
    private val actionsContext: ActionExecutor
) : ControlView<EmailControl>(context, cloudApplication, emailAction, valueSource), ActionHost {
    /**
     * Overrides ActionHost's property with the tappable container found in render.
     */
    override lateinit var buttonArea: RelativeLayout
    private lateinit var actionIcon: TextView
    private lateinit var emailText: TextView
    private lateinit var subText: TextView
    /**
     * Stays null unless the app's format version is below 4, and bindData then skips the title.
     */
    private var titleText: TextView? = null

    override fun render() {
        inflate(context, R.layout.app_email_field, this)

        actionIcon = findViewById<View>(R.id.mail_icon) as TextView
        // When fromResource returns null the icon view is simply left without an icon.
        IconDrawable.fromResource(R.drawable.ic_prilavik_mail)?.let {
            ImageUtils.setTextViewIcon(it, actionIcon)
        }

        // For example, version 3 shows the label; version 4 or higher never makes it visible here.
        if (cloudApplication.formatVersion() < 4) {
            titleText = findViewById<TextView>(R.id.mail_label).apply { visibility = View.VISIBLE }
        }

        emailText = findViewById<View>(R.id.email_address) as TextView
        subText = findViewById<View>(R.id.mail_sub_text) as TextView

        buttonArea = findViewById(R.id.email_button)
        // Only the Transparent preset swaps the background; other styles keep the layout's own.
        if (oneControl.presetStyle == Action.PresetStyle.Transparent)
            buttonArea.setBackgroundResource(R.drawable.button_rounded_transparent_background)

        buttonArea.setOnClickListener {
            // Each tap launches its own coroutine, so repeated taps start separate action runs.
            launch {
                actionsContext.executeAction(oneControl, viewModel)
            }
        }

        // Alignment sets both the container gravity and the text alignment of the address and
        // subtext.
        when (oneControl.alignment) {
            AppField.Alignment.Left -> {
                buttonArea.gravity = Gravity.START
                emailText.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                subText.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            }
            AppField.Alignment.Right -> {
                buttonArea.gravity = Gravity.END
                emailText.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
                subText.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
            }
            AppField.Alignment.Center -> {
                buttonArea.gravity = Gravity.CENTER
                emailText.textAlignment = View.TEXT_ALIGNMENT_CENTER
                subText.textAlignment = TEXT_ALIGNMENT_CENTER
            }
        }
    }

    override fun bindData() {
        titleText?.text = viewModel.resolve(oneControl.title())
        val emailAddress = viewModel.resolve(oneControl.emailAddress())
        val subTextValue = viewModel.resolve(oneControl.subText())

        // The spacing is zero only when both texts are empty; an empty address with subtext "x"
        // still gets iconSpacing.
        val iconMarginRight = if (emailAddress.isNullOrEmpty()) {
            if (subTextValue.isNullOrEmpty()) 0 else Dimens.iconSpacing()
        } else {
            Dimens.iconSpacing()
        }

        (actionIcon.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // Params are reassigned only on change, which avoids an extra layout request on every
            // bind.
            if (iconMarginRight != rightMargin) {
                rightMargin = iconMarginRight
                actionIcon.layoutParams = this
            }
        }

        emailText.text = emailAddress
        subText.text = subTextValue
        // GONE removes empty subtext from the layout instead of leaving a blank gap.
        subText.visibility = if (subTextValue.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
