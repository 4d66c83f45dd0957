/*
 * Converts a Ppf to and from a JSON object through Moshi. Every one of its eight properties has a
 * default, so each recognised name clears its own bit in an int mask and no property is ever
 * reported missing. accountOpenDate is the only property that accepts a JSON null; an explicit
 * null for any other property throws. When all eight names are read the primary constructor is
 * called, and otherwise a defaults constructor, cached after the first reflective lookup, receives
 * the mask.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class PpfJsonAdapter(moshi: Moshi) : JsonAdapter<Ppf>() {
    /**
     * Index order here must match the when branches and the bit numbers in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("bank", "accountNumber",
            "accountHolderName", "accountOpenDate", "nominee", "note", "target", "transactions")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "bank")

    /**
     * Looks up the same String type as stringAdapter, but fromJson keeps its null results instead
     * of rejecting them.
     */
    private val accountOpenDateAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "accountOpenDate")

    /**
     * Looked up with the primitive int type; a JSON null read through it is rejected in fromJson.
     */
    private val targetAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "target")

    private val transactionsAdapter: JsonAdapter<List<TransactionInPpf>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, TransactionInPpf::class.java),
                    emptySet(), "transactions")

    /**
     * Filled on the first decode that lacks some property; volatile makes it visible across
     * threads.
     */
    @Volatile
    private var cachedConstructor: Constructor<Ppf>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "Ppf" + ")"
    }

    override fun fromJson(reader: JsonReader): Ppf {
        var result: Ppf? = null
        // null out all fields
        var bank: String? = null
        var accountNumber: String? = null
        var accountHolderName: String? = null
        var accountOpenDate: String? = null
        var nominee: String? = null
        var note: String? = null
        // target starts at 0, not null, because the defaults path passes it to a primitive int
        // parameter that reflection cannot fill from null; bit 6 still makes the constructor
        // ignore that 0 when target is absent.
        var target: Int? = 0
        var transactions: List<TransactionInPpf>? = null

        // Each cleared bit marks a defaulted parameter that was read
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    bank = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bank",
                            "bank", reader)
                    // For {"bank":"X","target":5}, bits 0 and 6 are cleared, leaving mask -66, so
                    // the other six properties take their defaults.
                    mask = mask and (1 shl 0).inv()
                }
                1 -> {
                    accountNumber = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("accountNumber", "accountNumber", reader)
                    mask = mask and (1 shl 1).inv()
                }
                2 -> {
                    accountHolderName = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("accountHolderName", "accountHolderName", reader)
                    mask = mask and (1 shl 2).inv()
                }
                3 -> {
                    // An explicit null is accepted and still clears bit 3, so the read null is
                    // used instead of the default, which is also null.
                    accountOpenDate = accountOpenDateAdapter.fromJson(reader)
                    mask = mask and (1 shl 3).inv()
                }
                4 -> {
                    nominee = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("nominee",
                            "nominee", reader)
                    mask = mask and (1 shl 4).inv()
                }
                5 -> {
                    note = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("note",
                            "note", reader)
                    mask = mask and (1 shl 5).inv()
                }
                6 -> {
                    target = targetAdapter.fromJson(reader) ?: throw Util.unexpectedNull("target",
                            "target", reader)
                    mask = mask and (1 shl 6).inv()
                }
                7 -> {
                    transactions = transactionsAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("transactions",
                                    "transactions", reader)
                    mask = mask and (1 shl 7).inv()
                }
            }
        }
        reader.endObject()
        // -256 is -1 with bits 0 through 7 (255) cleared: all eight names were read, and since
        // only accountOpenDate may hold null, the casts and target!! cannot fail.
        if (mask == -256) {
            // All parameters present, invoke constructor directly
            result = Ppf(
                    bank = bank as String,
                    accountNumber = accountNumber as String,
                    accountHolderName = accountHolderName as String,
                    accountOpenDate = accountOpenDate,
                    nominee = nominee as String,
                    note = note as String,
                    target = target!!,
                    transactions = transactions as List<TransactionInPpf>)
        } else {
            // Reflectively invoke the defaults constructor with the presence mask.
            val localConstructor: Constructor<Ppf> = this.cachedConstructor ?:
            Ppf::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, List::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.cachedConstructor = it }
            // Absent properties arrive as null, or 0 for target, and are replaced by defaults
            // because their mask bits are still set; the final null fills the marker slot.
            result = localConstructor.newInstance(bank, accountNumber, accountHolderName,
                    accountOpenDate, nominee, note, target, transactions, mask, /*DefaultConstructorMarker*/null)
        }
        return result
    }

    /**
     * Every property is passed to its adapter in declaration order; a null Ppf throws unless the
     * adapter is wrapped with nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: Ppf?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("bank")
        stringAdapter.toJson(writer, value_.bank)
        writer.name("accountNumber")
        stringAdapter.toJson(writer, value_.accountNumber)
        writer.name("accountHolderName")
        stringAdapter.toJson(writer, value_.accountHolderName)
        writer.name("accountOpenDate")
        accountOpenDateAdapter.toJson(writer, value_.accountOpenDate)
        writer.name("nominee")
        stringAdapter.toJson(writer, value_.nominee)
        writer.name("note")
        stringAdapter.toJson(writer, value_.note)
        writer.name("target")
        targetAdapter.toJson(writer, value_.target)
        writer.name("transactions")
        transactionsAdapter.toJson(writer, value_.transactions)
        writer.endObject()
    }
}
