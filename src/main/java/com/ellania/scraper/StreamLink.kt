/*
 * Holds one stream URL with its quality, source, request headers and optional metadata, and
 * flattens it into an Android Parcel so it can be passed between components. writeToParcel and
 * Creator.createFromParcel must handle the fields in exactly the same order. Each nullable
 * non-string field is written after a 0/1 presence flag.
 */
package com.ellania.scraper

import android.os.Parcel
import android.os.Parcelable

data class StreamLink(
    val url: String,
    val quality: String,
    val source: String,
    val headers: Map<String, String> = emptyMap(),
    var verified: Boolean? = null,
    val title: String? = null,
    val releaseType: String? = null,
    val sizeGb: Double? = null,
    val language: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(quality)
        parcel.writeString(source)
        // The header count goes first so the reader knows how many key/value string pairs follow.
        // For example, 2 headers write 2 and then four strings.
        parcel.writeInt(headers.size)
        headers.forEach { (key, value) ->
            parcel.writeString(key)
            parcel.writeString(value)
        }
        // Writing 0 means unknown. Writing 1 is followed by the boolean as 0 or 1, so null, false
        // and true stay distinct.
        when (verified) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeInt(if (verified == true) 1 else 0)
            }
        }
        parcel.writeString(title)
        parcel.writeString(releaseType)
        when (sizeGb) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeDouble(sizeGb)
            }
        }
        parcel.writeString(language)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<StreamLink> {
        override fun createFromParcel(parcel: Parcel): StreamLink = StreamLink(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            mutableMapOf<String, String>().apply {
                // This reads exactly the count that writeToParcel wrote. A null key or value would
                // throw on the non-null assertion.
                repeat(parcel.readInt()) {
                    put(parcel.readString()!!, parcel.readString()!!)
                }
            },
            when (parcel.readInt()) {
                0 -> null
                else -> parcel.readInt() != 0
            },
            parcel.readString(),
            parcel.readString(),
            when (parcel.readInt()) {
                0 -> null
                else -> parcel.readDouble()
            },
            parcel.readString()
        )

        override fun newArray(size: Int): Array<StreamLink?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StreamLink> = Creator()
    }
}
