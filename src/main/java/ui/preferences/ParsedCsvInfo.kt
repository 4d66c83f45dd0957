/*
 * Holds a CSV parse result: the number of transactions found and the file the parsed output was
 * written to, if any. It implements Parcelable by hand so it can be saved and restored through a
 * Parcel. Two instances are equal when both the count and the file match.
 */
package ui.preferences

import android.os.Parcel
import android.os.Parcelable
import java.io.File

internal class ParsedCsvInfo(val transactions: Int = 0, val outputFile: File? = null): Parcelable {
    override fun describeContents() = 0

    @Suppress("deprecation")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParsedCsvInfo) return false

        if (transactions != other.transactions) return false

        if (outputFile != other.outputFile)
            return false

        return true
    }

    override fun hashCode(): Int {
        var result = transactions
        result = 31 * result + (outputFile?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ParsedCsvInfo(transactions=$transactions, outputFile=$outputFile)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(transactions)
        // The File is written as a Serializable. A null outputFile is read back as null through
        // the nullable cast in createFromParcel.
        dest.writeSerializable(outputFile)
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them, count first and then the file.
     */
    class ParsedCsvInfoCreator: Parcelable.Creator<ParsedCsvInfo> {
        override fun createFromParcel(parcel: Parcel) =
            ParsedCsvInfo(parcel.readInt(), parcel.readSerializable() as File?)
        override fun newArray(size: Int) = arrayOfNulls<ParsedCsvInfo?>(size)
    }

    companion object {
        @JvmField
        @Suppress("DEPRECATION")
        val CREATOR: Parcelable.Creator<ParsedCsvInfo> = ParsedCsvInfoCreator()
    }
}
