package com.prilavik.one.actions2

import android.content.Context
import android.view.View
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.views.MapView
import com.prilavik.one.views.WebControlView
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * A map field whose item list, coordinate fields and selection are kept as the strings read from
 * the JSON.
 */
class MapControl(
    json: JSONObject,
    dataVersion: Int,
    parent: AppField<*>?
) : AppField<View>(json, dataVersion, parent) {

    /**
     * Gets the current latitude.
     */
    val currentLatitude: String?

    /**
     * Gets the current longitude.
     */
    val currentLongitude: String?

    /**
     * Gets the display member of the individual items in the map items.
     */
    val displayMember: String?

    /**
     * Gets the height.
     */
    var height: Int = 0
        private set

    /**
     * Gets whether this element should size itself to fill the screen height.
     */
    var fullScreen: Boolean = false
        private set

    /**
     * Gets the items in the map.
     */
    val items: String?

    /**
     * Gets the latitude of an individual location in the map.
     */
    val latitude: String?

    /**
     * Gets the longitude of an individual location in the map.
     */
    val longitude: String?

    /**
     * Gets the action that is executed when an item is selected on the map.
     */
    val selectAction: Action<*>?

    /**
     * Gets the height of the map compared to the height of the screen within which it is displayed.
     */
    val percentHeight: Double

    /**
     * Gets the currently selected item.
     */
    val selectedItem: String?

    /**
     * Gets whether the current position should be shown on the map.
     */
    var showCurrentPosition: Boolean = false
        private set

    init {
        currentLatitude = JsonUtils.getString(json, "CurrentLatitude")
        currentLongitude = JsonUtils.getString(json, "CurrentLongitude")
        displayMember = JsonUtils.getString(json, "DisplayMember")
        items = JsonUtils.getString(json, "Items")
        latitude = JsonUtils.getString(json, "Latitude")
        longitude = JsonUtils.getString(json, "Longitude")
        selectedItem = JsonUtils.getString(json, "SelectedItem")
        // optDouble gives NaN when the key is absent or not numeric, so a missing value is NaN,
        // not 0.
        percentHeight = json.optDouble("PercentHeight")
        // Absent or non-object "SelectAction" leaves this null.
        selectAction = json.optJSONObject("SelectAction")?.let {
            ActionFactory.create(
                it,
                dataVersion,
                this
            ) as? Action<*>
        }

        // These reads stop at the first failure. A missing "Height" leaves fullScreen and
        // showCurrentPosition false, and a missing "IsFullScreen" still keeps the height read
        // before it. That is why these three are vars with defaults.
        try {
            height = json.getInt("Height")
            fullScreen = json.getBoolean("IsFullScreen")
            // The key is "ShowCurrentPositionOnMap" below version 4 and "ShowCurrentPosition" from
            // 4 on.
            val posKey = if (dataVersion < 4) "ShowCurrentPositionOnMap" else "ShowCurrentPosition"
            showCurrentPosition = json.getBoolean(posKey)
        } catch (e: JSONException) {
            Logger.error("There was an error parsing Map data. JSON: ${json.toString()}", e)
        }
    }

    override fun createView(
        context: Context,
        cloudApplication: CloudApplication,
        descriptor: ActionDescriptor?,
        container: WebControlView,
        actionsContext: ActionExecutor
    ): View = MapView(
        context,
        cloudApplication,
        this,
        descriptor,
        container,
        actionsContext
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as MapControl

        if (currentLatitude != other.currentLatitude) return false
        if (currentLongitude != other.currentLongitude) return false
        if (displayMember != other.displayMember) return false
        if (height != other.height) return false
        if (fullScreen != other.fullScreen) return false
        if (items != other.items) return false
        if (latitude != other.latitude) return false
        if (longitude != other.longitude) return false
        // compareTo treats NaN as equal to NaN, unlike !=, so two maps that both lack
        // PercentHeight still compare equal.
        if (percentHeight.compareTo(other.percentHeight) != 0) return false
        if (selectAction != other.selectAction) return false
        if (selectedItem != other.selectedItem) return false
        if (showCurrentPosition != other.showCurrentPosition) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (currentLatitude?.hashCode() ?: 0)
        result = 31 * result + (currentLongitude?.hashCode() ?: 0)
        result = 31 * result + (displayMember?.hashCode() ?: 0)
        result = 31 * result + height
        result = 31 * result + (if (fullScreen) 1 else 0)
        result = 31 * result + (items?.hashCode() ?: 0)
        result = 31 * result + (latitude?.hashCode() ?: 0)
        result = 31 * result + (longitude?.hashCode() ?: 0)
        // The hash of Double is consistent with the compareTo check above, including for NaN.
        result = 31 * result + percentHeight.hashCode()
        result = 31 * result + (selectAction?.hashCode() ?: 0)
        result = 31 * result + (selectedItem?.hashCode() ?: 0)
        result = 31 * result + (if (showCurrentPosition) 1 else 0)
        return result
    }
}
