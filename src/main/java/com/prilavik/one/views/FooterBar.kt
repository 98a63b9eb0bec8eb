/*
 * Builds a footer bar whose cells swap background drawables depending on position and on whether
 * they hold an ActionHost. FooterBar is the zero-padding container. FooterFirstElement gives its
 * current first FooterElement the "first" drawable and resets a displaced one to "others".
 * FooterElement records an ActionHost child in getChildLayoutParams. onInterceptTouchEvent,
 * updateClickListener and FooterFirstElement's drawable choice later read that field, so the child
 * must be laid out before they can see the button.
 */
package com.prilavik.one.views

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions2.LayoutCell.FooterCell
import com.prilavik.one.actions2.LayoutContainer.FooterContainer
import com.prilavik.one.actions2.LayoutRow
import com.prilavik.one.model.CloudApplication

/**
 * Takes its device info from cloudApplication instead of as a separate argument.
 */
class FooterBar : Cell {

    constructor(context: Context, cloudApplication: CloudApplication, definition: FooterContainer, container: WebControlView, actionsContext: ActionExecutor):
            super(context, cloudApplication, definition, cloudApplication.deviceInfo, container, actionsContext)

    /**
     * Init blocks run after the superclass constructor returns, so this zero padding overrides any
     * padding the base class applied during construction.
     */
    init{
        // Remove padding here
        setPadding(0,0,0,0)
    }

    class FooterFirstElement : CellView {

        constructor(context: Context, cloudApplication: CloudApplication, appField: LayoutRow, container: WebControlView, actionsContext: ActionExecutor):
                super(context, cloudApplication, appField, cloudApplication.deviceInfo, container, actionsContext)

        override fun updateBackground() {
            // The child must be null or a FooterElement, or this cast throws.
            val prevFirst = child as FooterElement?
            super.updateBackground()
            val newFirst = child as FooterElement?

            if(prevFirst != null && prevFirst !== newFirst) {
                prevFirst.setBackgroundResource(if (prevFirst.childButton?.isButton() == true) R.drawable.footer_element_background_button_others else R.drawable.footer_element_background_others)
            }
            if(newFirst != null) {
                newFirst.setBackgroundResource(if (newFirst.childButton?.isButton() == true) R.drawable.footer_element_background_button_first else R.drawable.footer_element_background_first)
            }
        }
    }

    class FooterElement :
            CellElement {

        constructor(context: Context, cloudApplication: CloudApplication, appField: FooterCell, container: WebControlView, actionsContext: ActionExecutor):
                super(context, cloudApplication, appField, cloudApplication.deviceInfo, container, actionsContext)

        /**
         * Stays null until an ActionHost child passes through getChildLayoutParams.
         */
        var childButton: ActionHost? = null
            private set

        override fun getChildLayoutParams(view: View): ViewGroup.LayoutParams {
            // Requires the base class to return MarginLayoutParams.
            val lp = super.getChildLayoutParams(view) as ViewGroup.MarginLayoutParams

            // Modify background
            if (view is ActionHost) {
                lp.setMargins(0, 0, 0, 0)
                childButton = view
                // Each expand change of the button clears its area background via resetButtonArea.
                view.setExpandListener(object : Expandable.ExpandListener{
                    override fun onExpandChanged() {
                        resetButtonArea()
                    }
                })
            } else {
                // A plain child gives this element the non-button "others" drawable.
                setBackgroundResource(R.drawable.footer_element_background_others)
            }

            return lp
        }

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            // With a button child, every touch is taken by this element, and clicks reach the
            // button through ButtonAreaClickListener.
            return childButton != null || super.onInterceptTouchEvent(ev)
        }

        private fun resetButtonArea(){
            // Does nothing when there is no button or it has no buttonArea.
            childButton?.buttonArea?.run {
                background = null
                this@FooterElement.setBackgroundResource(R.drawable.footer_element_background_button_others)
            }
        }

        override fun updateClickListener() {
            super.updateClickListener()
            childButton?.let {
                // Checking hasOnClickListeners keeps any listener already present instead of
                // replacing it, and only removes one when the area stops being clickable.
                if(it.isButtonAreaClickable() && !hasOnClickListeners()) {
                    setOnClickListener(ButtonAreaClickListener(it))
                }else if(!it.isButtonAreaClickable() && hasOnClickListeners()){
                    setOnClickListener(null)
                }
            }
        }

        private class ButtonAreaClickListener(private val button: ActionHost): OnClickListener{
            override fun onClick(v: View) {
                // callOnClick runs the button area's own click listener, so the whole footer
                // element acts as that area.
                button.buttonArea?.callOnClick()
            }
        }
    }
}
