/*
 * Converts a Portfolio to and from a JSON object through Moshi, delegating each property to an
 * adapter looked up from the Moshi instance at construction. Reading walks the object's names with
 * selectName and keeps each decoded value in a local. For the seven list and ppf properties it
 * also clears a bit in an int mask, while uuid and name clear no bit and are checked for absence
 * after the loop. If all seven bits are cleared the primary constructor is called; otherwise a
 * defaults constructor, found by reflection and cached in a volatile field, receives the mask so
 * absent properties take their declared defaults.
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
class PortfolioJsonAdapter(moshi: Moshi) : JsonAdapter<Portfolio>() {
    /**
     * Positions in this list are the indexes selectName returns in fromJson, so reordering or
     * inserting a name shifts every when branch and mask bit that depends on it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("uuid", "name", "sips",
            "swps", "transactions", "transactionsInStocks", "transactionsInSgb", "ppf", "deposits")

    /**
     * Shared by uuid and name on both the read and the write path.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "uuid")

    private val sipsAdapter: JsonAdapter<List<Sip>> = moshi.adapter(Types.newParameterizedType(List::class.java,
            Sip::class.java), emptySet(), "sips")

    private val swpsAdapter: JsonAdapter<List<Swp>> = moshi.adapter(Types.newParameterizedType(List::class.java,
            Swp::class.java), emptySet(), "swps")

    private val transactionsAdapter: JsonAdapter<List<Transaction>>
            = moshi.adapter(Types.newParameterizedType(List::class.java, Transaction::class.java), emptySet(),
            "transactions")

    private val transactionsInStocksAdapter: JsonAdapter<List<TransactionInStocks>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, TransactionInStocks::class.java),
                    emptySet(), "transactionsInStocks")

    private val transactionsInSgbAdapter: JsonAdapter<List<TransactionInSgb>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, TransactionInSgb::class.java),
                    emptySet(), "transactionsInSgb")

    private val ppfAdapter: JsonAdapter<Ppf> = moshi.adapter(Ppf::class.java, emptySet(), "ppf")

    private val depositsAdapter: JsonAdapter<List<Deposit>> = moshi.adapter(Types.newParameterizedType(List::class.java,
            Deposit::class.java), emptySet(), "deposits")

    /**
     * Looked up on the first decode that needs defaults and reused afterwards; volatile makes a
     * stored constructor visible to other threads, and a race at most repeats the lookup.
     */
    @Volatile
    private var cachedConstructor: Constructor<Portfolio>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "Portfolio" + ")"
    }

    override fun fromJson(reader: JsonReader): Portfolio {
        var result: Portfolio? = null
        // null out all fields
        var uuid: String? = null
        var name: String? = null
        var sips: List<Sip>? = null
        var swps: List<Swp>? = null
        var transactions: List<Transaction>? = null
        var transactionsInStocks: List<TransactionInStocks>? = null
        var transactionsInSgb: List<TransactionInSgb>? = null
        var ppf: Ppf? = null
        var deposits: List<Deposit>? = null

        // Each cleared bit marks a defaulted parameter that was read
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // -1 means a name outside options, whose value is skipped; 0 to 8 index the options
            // list.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for uuid or name throws here, while absence is only detected
                    // after the loop; neither clears a mask bit, because the adapter requires both
                    // rather than letting a default stand in.
                    uuid = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("uuid", "uuid", reader)
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("name", "name", reader)
                }
                2 -> {
                    sips = sipsAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("sips", "sips", reader)
                    // Clearing bit 2 (mask becomes -5 if sips is the only list read) tells the
                    // defaults constructor to keep the decoded value instead of the default; a
                    // repeated name overwrites the local and clears the same bit again.
                    mask = mask and (1 shl 2).inv()
                }
                3 -> {
                    swps = swpsAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("swps", "swps", reader)
                    mask = mask and (1 shl 3).inv()
                }
                4 -> {
                    transactions = transactionsAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("transactions",
                                    "transactions", reader)
                    mask = mask and (1 shl 4).inv()
                }
                5 -> {
                    transactionsInStocks = transactionsInStocksAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("transactionsInStocks", "transactionsInStocks", reader)
                    mask = mask and (1 shl 5).inv()
                }
                6 -> {
                    transactionsInSgb = transactionsInSgbAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("transactionsInSgb", "transactionsInSgb", reader)
                    mask = mask and (1 shl 6).inv()
                }
                7 -> {
                    ppf = ppfAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("ppf", "ppf", reader)
                    mask = mask and (1 shl 7).inv()
                }
                8 -> {
                    deposits = depositsAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("deposits", "deposits", reader)
                    mask = mask and (1 shl 8).inv()
                }
            }
        }
        reader.endObject()
        // -509 is -1 with bits 2 through 8 (508) cleared, so all seven defaultable properties were
        // read, and because their branches reject null, the casts below cannot fail.
        if (mask == -509) {
            // All parameters present, invoke constructor directly
            result = Portfolio(
                    uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
                    name = name ?: throw Util.missingProperty("name", "name", reader),
                    sips = sips as List<Sip>,
                    swps = swps as List<Swp>,
                    transactions = transactions as List<Transaction>,
                    transactionsInStocks = transactionsInStocks as List<TransactionInStocks>,
                    transactionsInSgb = transactionsInSgb as List<TransactionInSgb>,
                    ppf = ppf as Ppf,
                    deposits = deposits as List<Deposit>
            )
        } else {
            // Reflectively invoke the defaults constructor with the presence mask.
            val localConstructor: Constructor<Portfolio> = this.cachedConstructor
                    ?: Portfolio::class.java.getDeclaredConstructor(String::class.java,
                            String::class.java, List::class.java, List::class.java, List::class.java,
                            List::class.java, List::class.java, Ppf::class.java, List::class.java,
                            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.cachedConstructor = it }
            // Arguments follow Portfolio's nine properties, then the mask and a null marker. For
            // {"uuid":"a","name":"b","sips":[]} the mask is -5, so bits 3 to 8 stay set and swps
            // through deposits take their defaults while their null locals are ignored.
            result = localConstructor.newInstance(uuid ?: throw Util.missingProperty("uuid",
                    "uuid", reader), name ?: throw Util.missingProperty("name", "name", reader),
                    sips, swps, transactions, transactionsInStocks, transactionsInSgb, ppf,
                    deposits, mask, /*DefaultConstructorMarker*/null)
        }
        return result
    }

    /**
     * Writes every property in one fixed order, including values equal to their defaults; a null
     * portfolio throws unless the adapter is wrapped with nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: Portfolio?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("uuid")
        stringAdapter.toJson(writer, value_.uuid)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("sips")
        sipsAdapter.toJson(writer, value_.sips)
        writer.name("swps")
        swpsAdapter.toJson(writer, value_.swps)
        writer.name("transactions")
        transactionsAdapter.toJson(writer, value_.transactions)
        writer.name("transactionsInStocks")
        transactionsInStocksAdapter.toJson(writer, value_.transactionsInStocks)
        writer.name("transactionsInSgb")
        transactionsInSgbAdapter.toJson(writer, value_.transactionsInSgb)
        writer.name("ppf")
        ppfAdapter.toJson(writer, value_.ppf)
        writer.name("deposits")
        depositsAdapter.toJson(writer, value_.deposits)
        writer.endObject()
    }
}
