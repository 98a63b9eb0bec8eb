package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.widget.TextView
import com.prilavik.one.actions2.AppField
import com.prilavik.one.actions2.CardTitle
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication

/**
 * The title of a card, from its view model's "$meta.title", as a headline.
 */
@SuppressLint("ViewConstructor")
class CardTitleView(
    context: Context,
    cloudApplication: CloudApplication,
    control: CardTitle,
    valueSource: ActionDescriptor?
) : ControlView<CardTitle>(context, cloudApplication, control, valueSource) {

    private lateinit var title: TextView

    override fun render() {
        title = TextView(context)
        AppField.TextStyle.PrimaryHeadline.applyStyle(title)
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun bindData() {
        title.text = viewModel.resolve(oneControl.text)
    }
}
