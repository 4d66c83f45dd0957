/*
 * Converts between Sip values and JSON objects for Moshi. fromJson matches each key against the
 * options table and reads its value with one of four delegate adapters cached at construction. It
 * rejects explicit nulls and skips unknown keys. An Int mask records which of the three defaulted
 * properties (uuid, customFrequency, transactions) appeared. When all three appeared it calls the
 * Sip constructor directly; otherwise it calls Kotlin's synthetic default-arguments constructor by
 * reflection, caching that Constructor in constructorRef. toJson writes all eleven properties in a
 * fixed order, so its output reads back through the direct path.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi [JsonAdapter] for [Sip].
 */
class SipJsonAdapter(moshi: Moshi) : JsonAdapter<Sip>() {

    /**
     * The position of each name here is the branch number in fromJson's when, so reordering or
     * inserting a name without renumbering those branches sends values to the wrong property.
     */
    private val options = JsonReader.Options.of(
        "uuid", "schemeCode", "schemeName", "isinDivPayout", "isinDivReinvestment",
        "startDate", "amount", "frequency", "customFrequency", "installments", "transactions"
    )

    /**
     * One String adapter, looked up with no qualifier annotations, reads and writes all eight
     * String properties.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "uuid")
    /**
     * Looked up by the primitive double type; javaPrimitiveType is non-null for Double, so the !!
     * cannot throw.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType!!, emptySet(), "amount")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "installments")
    /**
     * Built from the parameterized type List<Transaction> so Moshi resolves an adapter for the
     * element type instead of a raw List.
     */
    private val transactionsAdapter = moshi.adapter<List<Transaction>>(
        Types.newParameterizedType(List::class.java, Transaction::class.java),
        emptySet(),
        "transactions",
    )

    @Volatile
    private var constructorRef: Constructor<Sip>? = null

    /**
     * Expects the reader positioned at an object; a JSON null makes beginObject throw, so callers
     * that accept null wrap this adapter with nullSafe().
     */
    override fun fromJson(reader: JsonReader): Sip? {
        reader.beginObject()
        // Bits stay set for defaulted parameters (uuid, customFrequency, transactions) that were absent.
        var mask = -1
        // Each local stays null until its key is read, and explicit nulls throw, so null after the
        // loop means the key was absent.
        var uuid: String? = null
        var schemeCode: String? = null
        var schemeName: String? = null
        var isinDivPayout: String? = null
        var isinDivReinvestment: String? = null
        var startDate: String? = null
        var amount: Double? = null
        var frequency: String? = null
        var customFrequency: String? = null
        var installments: Int? = null
        var transactions: List<Transaction>? = null

        while (reader.hasNext()) {
            // selectName yields the index in options, or -1 for an unknown name, which the else
            // branch skips along with its value. A repeated key overwrites the earlier value, and
            // clearing a mask bit twice changes nothing.
            when (reader.selectName(options)) {
                0 -> {
                    uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid", reader)
                    // Bit 0 is uuid's parameter position; clearing it tells the default
                    // constructor not to substitute a default.
                    mask = mask and 0x1.inv()
                }
                1 -> schemeCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("schemeCode", "schemeCode", reader)
                2 -> schemeName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("schemeName", "schemeName", reader)
                3 -> isinDivPayout = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isinDivPayout", "isinDivPayout", reader)
                4 -> isinDivReinvestment = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isinDivReinvestment", "isinDivReinvestment", reader)
                5 -> startDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startDate", "startDate", reader)
                6 -> amount = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("amount", "amount", reader)
                7 -> frequency = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("frequency", "frequency", reader)
                8 -> {
                    customFrequency = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("customFrequency", "customFrequency", reader)
                    // Bit 8 (0x100) matches customFrequency's parameter position.
                    mask = mask and 0x100.inv()
                }
                9 -> installments = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("installments", "installments", reader)
                10 -> {
                    transactions = transactionsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("transactions", "transactions", reader)
                    // Bit 10 (0x400) matches transactions' parameter position.
                    mask = mask and 0x400.inv()
                }
                else -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // -1282 is -1 with bits 0x1, 0x100 and 0x400 cleared (-1 - 0x501), meaning all three
        // defaulted keys were present, so the unchecked as casts cannot fail. Example: a JSON
        // lacking only transactions leaves mask at -2 - 256 = -258, which falls through to
        // reflection.
        if (mask == -1282) {
            return Sip(
                uuid = uuid as String,
                schemeCode = schemeCode ?: throw Util.missingProperty("schemeCode", "schemeCode", reader),
                schemeName = schemeName ?: throw Util.missingProperty("schemeName", "schemeName", reader),
                isinDivPayout = isinDivPayout ?: throw Util.missingProperty("isinDivPayout", "isinDivPayout", reader),
                isinDivReinvestment = isinDivReinvestment ?: throw Util.missingProperty("isinDivReinvestment", "isinDivReinvestment", reader),
                startDate = startDate ?: throw Util.missingProperty("startDate", "startDate", reader),
                amount = amount ?: throw Util.missingProperty("amount", "amount", reader),
                frequency = frequency ?: throw Util.missingProperty("frequency", "frequency", reader),
                customFrequency = customFrequency as String,
                installments = installments ?: throw Util.missingProperty("installments", "installments", reader),
                transactions = transactions as List<Transaction>,
            )
        }

        // Some defaulted fields were absent: let the synthetic default-arguments constructor fill them in.
        val localConstructor: Constructor<Sip> = constructorRef ?: Sip::class.java.getDeclaredConstructor(
            String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, Double::class.javaPrimitiveType, String::class.java, String::class.java,
            Int::class.javaPrimitiveType, List::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER,
        ).also { constructorRef = it }
        // Arguments follow the constructor's parameter order, then the mask, whose still-set bits
        // make the constructor ignore the null locals and use defaults, then null for the marker.
        // Missing required properties still throw missingProperty first.
        return localConstructor.newInstance(
            uuid,
            schemeCode ?: throw Util.missingProperty("schemeCode", "schemeCode", reader),
            schemeName ?: throw Util.missingProperty("schemeName", "schemeName", reader),
            isinDivPayout ?: throw Util.missingProperty("isinDivPayout", "isinDivPayout", reader),
            isinDivReinvestment ?: throw Util.missingProperty("isinDivReinvestment", "isinDivReinvestment", reader),
            startDate ?: throw Util.missingProperty("startDate", "startDate", reader),
            amount ?: throw Util.missingProperty("amount", "amount", reader),
            frequency ?: throw Util.missingProperty("frequency", "frequency", reader),
            customFrequency,
            installments ?: throw Util.missingProperty("installments", "installments", reader),
            transactions,
            mask,
            null,
        )
    }

    /**
     * Defaulted properties are always written, even when they hold their default values, so a
     * written Sip never needs the reflective path when read back.
     */
    override fun toJson(writer: JsonWriter, value: Sip?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("uuid"); stringAdapter.toJson(writer, value.uuid)
        writer.name("schemeCode"); stringAdapter.toJson(writer, value.schemeCode)
        writer.name("schemeName"); stringAdapter.toJson(writer, value.schemeName)
        writer.name("isinDivPayout"); stringAdapter.toJson(writer, value.isinDivPayout)
        writer.name("isinDivReinvestment"); stringAdapter.toJson(writer, value.isinDivReinvestment)
        writer.name("startDate"); stringAdapter.toJson(writer, value.startDate)
        writer.name("amount"); doubleAdapter.toJson(writer, value.amount)
        writer.name("frequency"); stringAdapter.toJson(writer, value.frequency)
        writer.name("customFrequency"); stringAdapter.toJson(writer, value.customFrequency)
        writer.name("installments"); intAdapter.toJson(writer, value.installments)
        writer.name("transactions"); transactionsAdapter.toJson(writer, value.transactions)
        writer.endObject()
    }

    /**
     * 25 is the exact length of GeneratedJsonAdapter(Sip): 21 characters of prefix, 3 of name and
     * the closing parenthesis.
     */
    override fun toString(): String =
        StringBuilder(25).append("GeneratedJsonAdapter(").append("Sip").append(')').toString()
}
