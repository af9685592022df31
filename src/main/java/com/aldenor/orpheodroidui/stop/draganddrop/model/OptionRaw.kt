/*
 * Holds one drag-and-drop option's correct answer index, the user's chosen index if any, and
 * whether it counts as right, and carries it through an Android Parcel. writeToParcel and
 * Creator.createFromParcel must keep the same field order.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.model

import android.os.Parcel
import android.os.Parcelable

data class OptionRaw(
        val answerIndex: Int,
        var userAnswerIndex: Int?,
        var isRight: Boolean
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(answerIndex)
        // Nullable value: a presence flag, followed by the value when present
        val userAnswerIndex = userAnswerIndex
        // The local copy above lets the compiler smart-cast the mutable property to Int for
        // writeInt.
        if (userAnswerIndex == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(userAnswerIndex)
        }
        // Stored as 1 or 0; the reader treats any nonzero value as true.
        parcel.writeInt(if (isRight) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<OptionRaw> {
        override fun createFromParcel(parcel: Parcel): OptionRaw {
            // Arguments are evaluated left to right, so the reads follow the write order; for
            // example, the ints 3,1,2,0 give answerIndex 3, userAnswerIndex 2 and isRight false.
            return OptionRaw(
                    parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<OptionRaw?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OptionRaw> = Creator()
    }
}
