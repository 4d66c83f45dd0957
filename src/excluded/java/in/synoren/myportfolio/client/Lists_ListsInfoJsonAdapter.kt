/*
 * Converts Lists.ListsInfo to and from a JSON object with a single lists array. Both directions
 * pass the array to an adapter that Moshi builds for List<ListInfo>. Unknown keys are skipped on
 * read.
 */
package `in`.synoren.myportfolio.client

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import com.squareup.moshi.internal.Util

class Lists_ListsInfoJsonAdapter(moshi: Moshi) : JsonAdapter<Lists.ListsInfo>() {
    private val options = JsonReader.Options.of("lists")
    /**
     * The parameterized List type makes Moshi supply a collection adapter that handles each
     * element as a ListInfo.
     */
    private val listOfListInfoAdapter = moshi.adapter<List<Lists.ListInfo>>(
        Types.newParameterizedType(List::class.java, Lists.ListInfo::class.java), emptySet(), "lists"
    )

    override fun fromJson(reader: JsonReader): Lists.ListsInfo {
        reader.beginObject()
        var listsInfo: List<Lists.ListInfo>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A null lists value throws. An empty array is accepted and gives an empty
                    // list, which leaves sync with nothing to download.
                    listsInfo = listOfListInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lists", "lists", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If the lists key never appeared, this throws after the object has been closed.
        return Lists.ListsInfo(listsInfo ?: throw Util.missingProperty("lists", "lists", reader))
    }

    override fun toJson(writer: JsonWriter, value: Lists.ListsInfo?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("lists")
        listOfListInfoAdapter.toJson(writer, value.lists)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity is the exact length of the result: 21 characters of prefix, 15 of the type
        // name and 1 closing parenthesis.
        return buildString(37) {
            append("GeneratedJsonAdapter(").append("Lists.ListsInfo").append(')')
        }
    }
}
