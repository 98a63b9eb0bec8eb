/*
 * An error message, either built locally or parsed from a server error JSON object, that can also
 * be written to a Parcel and read back from it.
 */
package com.prilavik.one.model

import android.os.Parcel
import android.os.Parcelable
import com.prilavik.one.utils.JsonUtils
import com.prilavik.one.utils.ParcelUtils
import org.json.JSONObject

class ErrorMessage(
    val message: String? = null,
    val critical: Boolean = false,
    val statusCode: Int = -1
) : Message(), Parcelable {

    var systemName: String? = null
        private set
    /**
     * Derived from statusCode: any value other than -1 marks the error as coming from the server,
     * so ErrorMessage("x", statusCode = 500) has fromServer true.
     */
    var fromServer = statusCode != -1
        private set

    constructor(critical: Boolean) : this(null, critical, -1)
    /**
     * StatusCode is read as text: "404" gives 404, and a missing or non-numeric value gives -1;
     * fromServer is then set true regardless.
     */
    constructor(errorJson: JSONObject) : this(
        message = JsonUtils.getString(errorJson, "Message"),
        statusCode = JsonUtils.getString(errorJson, "StatusCode")?.toIntOrNull() ?: -1
    ) {
        this.systemName = JsonUtils.getString(errorJson, "SystemName")
        fromServer = true
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: message, critical, statusCode,
     * systemName, fromServer. Changing one order without the other breaks restoring.
     */
    private constructor(parcel: Parcel) : this(
        message = parcel.readString(),
        critical = ParcelUtils.readBoolean(parcel),
        statusCode = parcel.readInt()
    ) {
        this.systemName = parcel.readString()
        this.fromServer = ParcelUtils.readBoolean(parcel)
    }

    override fun toString(): String = "Message: $message\nCritical: $critical"

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(message)
        ParcelUtils.writeBoolean(dest, critical)
        dest.writeInt(statusCode)
        dest.writeString(systemName)
        ParcelUtils.writeBoolean(dest, fromServer)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ErrorMessage> {
            override fun createFromParcel(parcel: Parcel): ErrorMessage {
                return ErrorMessage(parcel)
            }

            override fun newArray(size: Int): Array<ErrorMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
