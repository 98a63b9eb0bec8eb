/*
 * Carries one system's details from the server's JSON to the screens, which can pass it on through
 * a Parcel. Both secondary constructors feed the primary one. A JSON object with only an Id gets
 * that Id as its name too, and a missing Id throws JSONException.
 */
package com.prilavik.one.data

import android.os.Parcel
import android.os.Parcelable
import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.optStringOrNull
import org.json.JSONObject

/**
 * A company system behind the server (for example an ERP) for which the user can store their own
 * log-in details, so that the server can act in that system on the user's behalf.
 *
 * @property id the server's id of the system, sent back when saving credentials
 * @property name the display name
 * @property description what the system is, shown on the detail screen
 * @property userName the user name saved for it, or null when none is saved yet
 */
class BackendSystem(
    val id: String,
    val name: String,
    val description: String?,
    val userName: String?
) : Parcelable {

    /** Reads the server's JSON form: `{Id, Name, Description?, UserName?}`. */
    constructor(json: JSONObject) : this(
        id = json.getString("Id"),
        name = json.optStringOrNull("Name") ?: json.getString("Id"),
        description = json.optStringOrNull("Description"),
        userName = json.optStringOrNull("UserName")
    )

    /** Reads in the writeToParcel order: id, name, description, userName. */
    private constructor(parcel: Parcel) : this(
        id = parcel.readString().orEmpty(),
        name = parcel.readString().orEmpty(),
        description = parcel.readString(),
        userName = parcel.readString()
    )

    /** Records [event] (for example "LogonSavedAndValid") for this system in the app log. */
    fun logEvent(event: String) {
        Logger.log("$event: $name ($id)", tag = "BackendSystem")
    }

    /**
     * Zero because no file descriptors are written.
     */
    override fun describeContents(): Int = 0

    /**
     * Must match the Parcel constructor's reading order, since a Parcel keeps values by position,
     * not by name; a new field goes in at the same place in both.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(description)
        dest.writeString(userName)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BackendSystem> {
            override fun createFromParcel(parcel: Parcel): BackendSystem = BackendSystem(parcel)

            override fun newArray(size: Int): Array<BackendSystem?> = arrayOfNulls(size)
        }
    }
}
