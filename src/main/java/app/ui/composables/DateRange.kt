/*
 * A named span of dates that Android can pass between components as a Parcelable, with a factory
 * for a fixed list of presets that all end on the given day. Parceling writes the title first,
 * then both dates as Serializable values, and the creator must read them back in that same order.
 * Equality and hashing use all three fields, so two ranges with the same dates but different
 * titles are not equal.
 */
package app.ui.composables

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

class DateRange(val title: String, val dateFrom: LocalDate, val dateTo: LocalDate) :
    Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DateRange> = DateRangeCreator()

        /**
         * The custom slot always comes first. Without a caller-supplied range, it falls back to
         * one month back to today, the same span as the 1 Month preset but titled Custom.
         */
        fun createPresets(today: LocalDate, custom: DateRange? = null): List<DateRange> {
            return listOf(
                custom ?: DateRange("Custom", today.minusMonths(1), today),
                DateRange("1 Week", today.minusWeeks(1), today),
                DateRange("1 Month", today.minusMonths(1), today),
                DateRange("3 Months", today.minusMonths(3), today),
                DateRange("6 Months", today.minusMonths(6), today),
                DateRange("1 Year", today.minusYears(1), today),
            )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeSerializable(dateFrom)
        dest.writeSerializable(dateTo)
    }

    class DateRangeCreator : Parcelable.Creator<DateRange> {
        override fun createFromParcel(parcel: Parcel): DateRange {
            // The !! throws if the title reads back as null, and the casts throw if a
            // non-LocalDate value was written in either date slot.
            return DateRange(
                parcel.readString()!!,
                parcel.readSerializable() as LocalDate,
                parcel.readSerializable() as LocalDate
            )
        }

        override fun newArray(size: Int): Array<DateRange?> {
            return arrayOfNulls(size)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DateRange) return false

        if (title != other.title) return false
        if (dateFrom != other.dateFrom) return false
        if (dateTo != other.dateTo) return false

        return true
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + dateFrom.hashCode()
        result = 31 * result + dateTo.hashCode()
        return result
    }

    override fun toString(): String {
        // Locale.US keeps the printed text independent of the device's locale settings.
        val fmt = DateTimeFormat.forPattern("dd-MM-yyyy").withLocale(Locale.US)
        return "$title (${fmt.print(dateFrom)} to ${fmt.print(dateTo)})"
    }
}
