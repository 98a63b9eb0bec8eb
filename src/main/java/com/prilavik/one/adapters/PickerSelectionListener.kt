/*
 * Reacts to a spinner selection by writing the chosen adapter item into the descriptor under the
 * picker's name. If that changed the stored value and the position differs from the one remembered
 * in the parent's tag, it launches the picker's action in the supplied coroutine scope.
 */
package com.prilavik.one.adapters

import android.view.View
import android.widget.AdapterView
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions2.PickerControl
import com.prilavik.one.model.ActionDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PickerSelectionListener(private val viewModel: ActionDescriptor, private val pickerControl: PickerControl, private val actionsContext: ActionExecutor,
                              scope: CoroutineScope) : AdapterView.OnItemSelectedListener, CoroutineScope by scope {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val pickerAdapter = parent.adapter as PickerAdapter
        val changed = updateSelectedValue(pickerAdapter, position, pickerControl)
        // The previous position is read before the tag is overwritten, and the tag is updated even
        // when nothing changed, so the next call always compares against the latest selection.
        val previousPosition = parent.getTag(R.id.selected_item_tag)
        parent.setTag(R.id.selected_item_tag, position)
        if (!changed) {
            return
        }
        // Both checks must pass: a selection that changed the value without moving (for example
        // the initial callback) does not run the action.
        if (previousPosition != position) {
            processItemSelection()
        }
    }

    private fun processItemSelection() = launch {
        actionsContext.executeAction(pickerControl.action)
    }

    /**
     * Updates value in ViewModel. Returns <code>true</code> if value has been changed.
     */
    private fun updateSelectedValue(pickerAdapter: PickerAdapter, position: Int, pickerControl: PickerControl): Boolean {
        val name = pickerControl.name
        // A null or empty name means the picker is not bound to a value, so it never reports a
        // change and never triggers the action.
        if (name != null && name.isNotEmpty()) {
            val newValue = pickerAdapter.getItem(position)
            val value = viewModel.getValue(name)
            if (value != newValue) {
                viewModel.setValue(name, newValue)
                return true
            }
        }
        return false
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
