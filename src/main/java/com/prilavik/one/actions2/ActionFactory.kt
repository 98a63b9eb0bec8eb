/*
 * Builds AppField objects from JSON by reading a type string and mapping it to a concrete class.
 * The three short create overloads all forward to the four-argument one, passing null for the
 * parent or forceType they lack. The key that holds the type depends on index, and many types
 * accept two names that build the same class. Null JSON, a missing type or an unknown type each
 * give null instead of an exception, so callers must handle a null result.
 */
package com.prilavik.one.actions2

import com.prilavik.one.data.actions.CloseAction
import com.prilavik.one.data.actions.RefreshAction
import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.optStringOrNull
import org.json.JSONObject

object ActionFactory {

    /**
     * Creates an appfield
     */
    fun create(json: JSONObject, index: Int): AppField<*>? = create(json, index, null, null)

    /**
     * Creates an appfield
     */
    fun create(json: JSONObject, index: Int, forceType: String): AppField<*>? = create(json, index, null, forceType)

    /**
     * Creates an appfield
     */
    fun create(json: JSONObject, index: Int, parent: AppField<*>): AppField<*>? = create(json, index, parent, null)

    /**
     * Creates an appfield
     */
    fun create(json: JSONObject?, index: Int, parent: AppField<*>?, forceType: String?): AppField<*>? {
        // A null json returns null at once and, unlike the other null cases, logs no warning.
        json ?: return null

        // A non-null forceType wins and the JSON is not read for a type. Otherwise index picks the
        // key: index 3 reads "TypeInfo", index 4 reads "Type". AppField's constructor splits
        // "VisibleBinding" and "Visible" at the same boundary.
        val typeInfo = forceType ?: json.optStringOrNull(if (index < 4) "TypeInfo" else "Type")

        // Also reached when the key holds JSON null, because optStringOrNull gives null in that
        // case too.
        if (typeInfo == null) {
            Logger.warn("Could not find type info in provided JSON: $json")
            return null
        }

        // Matching is exact and case-sensitive, so "textbox" falls through to else. Each branch
        // passes json, index and parent unchanged to the constructor. Pairs such as "TextBox" and
        // "AppTextField" build the same class, and "V4Action" builds a plain ButtonAction.
        return when (typeInfo) {
            "Document" -> Document(json, index, parent)
            "V4Action" -> ButtonAction(json, index, parent)
            "FooterControl" -> LayoutContainer.FooterContainer(json, index, parent)
            "TextBox", "AppTextField" -> TextBox(json, index, parent)
            "Switch", "AppBoolField" -> SwitchField(json, index, parent)
            "Separator" -> Separator(json, index, parent)
            "LayoutContainer" -> LayoutContainer(json, index, parent)
            "LayoutRow" -> LayoutRow(json, index, parent)
            "CardTitle" -> CardTitle(json, index, parent)
            "AppMultiActionField", "MultiAction" -> MultiAction(json, index, parent)
            "FooterCellControl" -> LayoutCell.FooterCell(json, index, parent)
            "Alert", "AlertAction" -> MessageAction(json, index, parent)
            "ConfirmInvoke", "ConfirmInvokeAction" -> ConfirmInvokeAction(json, index, parent)
            "Invoke", "InvokeAction" -> InvokeAction(json, index, parent)
            "Navigate", "NavigateAction" -> NavigateAction(json, index, parent)
            "AppLinkToAppField", "OpenApp" -> OpenAppControl(json, index, parent)
            "SetViewModelDataAction", "SetData" -> SetDataAction(json, index, parent)
            "GoToDetail" -> GoToDetailAction(json, index, parent)
            "Share" -> ShareAction(json, index, parent)
            "GoBackAction", "GoBack" -> GoBackAction(json, index, parent)
            "Refresh", "RefreshAction" -> RefreshAction(json, index, parent)
            "Close", "CloseAction" -> CloseAction(json, index, parent)
            "Picker", "AppPickerField" -> PickerControl(json, index, parent)
            "Search", "AppSearchField" -> SearchField(json, index, parent)
            "Label", "AppLabelField" -> Label(json, index, parent)
            "AppFormattedField", "Formatted" -> FormattedField(json, index, parent)
            "Image", "AppImageField" -> ImageControl(json, index, parent)
            "FooterRowControl" -> LayoutRow.FooterRow(json, index, parent)
            "Video" -> Video(json, index, parent)
            "Audio" -> Audio(json, index, parent)
            "AppLinkField", "Link" -> LinkAction(json, index, parent)
            "Phone", "AppPhoneCallField" -> PhoneField(json, index, parent)
            "PhotoSelect", "AppSelectPictureField" -> PhotoSelect(json, index, parent)
            "Email", "AppEMailField" -> EmailControl(json, index, parent)
            "Carousel" -> Carousel(json, index, parent)
            "Web", "AppWebField" -> Web(json, index, parent)
            "Map", "AppMapField" -> MapControl(json, index, parent)
            "TabSection", "AppTabSectionField" -> TabSection(json, index, parent)
            "Section", "AppSectionField" -> Section(json, index, parent)
            "AppSimpleListField", "SimpleList" -> SimpleList(json, index, parent)
            "List", "AppListField" -> ListField(json, index, parent)
            "Date", "AppDateField" -> DateField(json, index, parent)
            "OpenCard" -> OpenCardControl(json, index, parent)
            "OpenChat" -> OpenChatControl(json, index, parent)
            "LayoutCell" -> LayoutCell(json, index, parent)
            else -> {
                // An unknown type is logged and dropped as null, so one bad entry does not stop
                // the caller from building the other fields.
                Logger.warn("Unrecognized control type: $typeInfo")
                null
            }
        }
    }
}
