/*
 * Carries a stock id, an enabled flag and a scheme id between Android components through a Parcel.
 * writeToParcel and CREATOR.createFromParcel must keep the same field order: long, int, long.
 * Equality and hashing use all three fields.
 */
package app.stocks

import android.os.Parcel
import android.os.Parcelable

class StockDetailsParcelable(
    val id: Long,
    val enabled: Boolean,
    val schemeId: Long
) : Parcelable {

    override fun describeContents() = 0

    override fun hashCode() : Int {
        // Worked example: with id 2, enabled true (hash 1231) and schemeId 0, the steps give
        // 2*31+1231=1293, then 1293*31+0=40083.
        var result = id.hashCode()
        result = 31 * result + enabled.hashCode()
        result = 31 * result + schemeId.hashCode()
        return result
    }

    override fun equals(other: Any?) = other === this || other is StockDetailsParcelable
            && other.id == id
            && other.enabled == enabled
            && other.schemeId == schemeId

    override fun toString() : String {
        return "StockDetailsParcelable(id=$id, enabled=$enabled, schemeId=$schemeId)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        // The flag is written as 1 or 0, and on reading any nonzero int counts as true.
        dest.writeInt(if (enabled) 1 else 0)
        dest.writeLong(schemeId)
    }

    companion object CREATOR : Parcelable.Creator<StockDetailsParcelable> {

        override fun createFromParcel(parcel: Parcel) = StockDetailsParcelable(
            parcel.readLong(),
            parcel.readInt() != 0,
            parcel.readLong()
        )

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int) = arrayOfNulls<StockDetailsParcelable>(size)
    }
}
