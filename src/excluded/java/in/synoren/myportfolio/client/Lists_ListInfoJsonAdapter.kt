/*
 * Converts Lists.ListInfo to and from a JSON object with name, version and md5 fields. fromJson
 * reads the object in one pass, matching each key against a prepared options table, and skips
 * unknown keys. It builds the data class only after the closing brace, so all three fields must be
 * present and non-null. toJson writes the same three fields in a fixed order.
 */
package `in`.synoren.myportfolio.client

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

class Lists_ListInfoJsonAdapter(moshi: Moshi) : JsonAdapter<Lists.ListInfo>() {
    /**
     * selectName returns indices in this order: 0 is name, 1 is version, 2 is md5, and -1 is any
     * other key.
     */
    private val options = JsonReader.Options.of("name", "version", "md5")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "name")
    private val intAdapter = moshi.adapter<Int>(Int::class.javaPrimitiveType!!, emptySet(), "version")

    override fun fromJson(reader: JsonReader): Lists.ListInfo {
        reader.beginObject()
        var name: String? = null
        var version: Int? = null
        var md5: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null is rejected here rather than left to the
                    // missing-property check.
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                }
                1 -> {
                    version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version", "version", reader)
                }
                2 -> {
                    md5 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("md5", "md5", reader)
                }
                -1 -> {
                    // An unrecognised key is dropped along with its value, so an extra field such
                    // as "size" is ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key repeated in the input keeps its last value. A key that never appears throws here,
        // after the whole object has been consumed.
        return Lists.ListInfo(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            version = version ?: throw Util.missingProperty("version", "version", reader),
            md5 = md5 ?: throw Util.missingProperty("md5", "md5", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Lists.ListInfo?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("version")
        intAdapter.toJson(writer, value.version)
        writer.name("md5")
        stringAdapter.toJson(writer, value.md5)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity is the exact length of the result: 21 characters of prefix, 14 of the type
        // name and 1 closing parenthesis.
        return buildString(36) {
            append("GeneratedJsonAdapter(").append("Lists.ListInfo").append(')')
        }
    }
}
