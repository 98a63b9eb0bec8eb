/*
 * Builds a labelled date input bound to a registered field. The field named name is registered on
 * the view model, or on the app settings when there is no view model, and its current value is
 * shown as text with a calendar icon. A tap parses that value in the ISO format to set the
 * picker's starting day. Picking a date writes the new ISO text both to the field and to the shown
 * text, so the two stay the same.
 */
package com.prilavik.one.actions2

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.utils.DateFormats
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.views.WebControlView
import org.json.JSONObject
import java.text.ParseException
import java.util.Calendar

/**
 * A date input, read from `{Name, Label}`. A tap opens a date picker; the date picked is the
 * value of the input field [name], as an ISO date-time text.
 */
class DateField(json: JSONObject, version: Int, parent: AppField<*>?) : AppField<View>(json, version, parent) {

    val name: String? = JsonUtils.optString(json, "Name")

    val label: String? = JsonUtils.optString(json, "Label")

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        viewModel: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = labelledLayout(context, label).apply {
        // With no name nothing is registered: the text starts empty, and picked dates are shown
        // but not stored anywhere.
        val field = name?.let { (viewModel ?: cloudApplication.settings).registerField(it) }
        val dateText = TextView(context).apply {
            TextStyle.ActionableText.applyStyle(this)
            // The stored value is shown through toString as it is, so a value put there in another
            // form still appears but will not parse when tapped.
            text = field?.value?.toString()
            setCompoundDrawablesRelativeWithIntrinsicBounds(android.R.drawable.ic_menu_my_calendar, 0, 0, 0)
        }
        dateText.setOnClickListener {
            // The calendar starts at the current moment in the default time zone, and a readable
            // field value then replaces that.
            val calendar = Calendar.getInstance()
            try {
                field?.value?.toString()?.let { calendar.time = DateFormats.isoDateFormat.parse(it)!! }
            } catch (e: ParseException) {
                // An unreadable value starts the picker on today.
            }
            // Calendar and DatePickerDialog both count months from 0, so the month passes through
            // unchanged; for example, picking 5 March arrives as month 2.
            DatePickerDialog(context, { _, year, month, day ->
                calendar.set(year, month, day, 0, 0, 0)
                // Hour, minute and second were just set to 0, so the text stands for midnight of
                // the chosen day.
                val value = DateFormats.isoDateFormat.format(calendar.time)
                field?.value = value
                dateText.text = value
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
        // The date text is added after the optional label, so it sits below it.
        addView(dateText)
    }
}
