/*
 * Reads and writes a Deposit as a JSON object with twenty named keys, using Moshi's streaming
 * reader and writer. fromJson gathers each key into a nullable local and skips unknown keys, then
 * builds a Deposit once the object ends. toJson writes every key in the same order as the options
 * list. A required value sent as JSON null fails while reading, and a required key that never
 * arrives fails at construction. Apart from prematureClosureCharges, which may be null or absent,
 * only taxTreatment may be missing: a bit mask tracks it, and when it is absent the Deposit is
 * built through a constructor that is looked up once and cached.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util
import com.squareup.moshi.`internal`.Util.missingProperty
import com.squareup.moshi.`internal`.Util.unexpectedNull
import java.lang.reflect.Constructor

/**
 * Takes one sub-adapter per value type from the given Moshi at construction, so these lookups
 * happen once per adapter and not on each call.
 */
class DepositJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Deposit>() {
    /**
     * selectName returns a key's position in this list, so the when branches 0 to 19 in fromJson
     * depend on this exact order; a key not listed here gives -1.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "uuid",
            "type",
            "amount",
            "roi",
            "compoundingDuration",
            "cumulative",
            "tenure",
            "tenureType",
            "dateOpen",
            "taxTreatment",
            "dateClose",
            "currentValue",
            "maturityAmount",
            "interest",
            "prematureClosureCharges",
            "bank",
            "accountNumber",
            "accountHolder",
            "nominee",
            "note",
        )

    /**
     * Shared by every String field, not only uuid; each caller turns a JSON null from it into
     * unexpectedNull.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter<String>(String::class.java, emptySet(), "uuid")

    /**
     * Used for amount, compoundingDuration and tenure.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter<Int>(Int::class.java, emptySet(), "amount")

    /**
     * Used for roi, currentValue, maturityAmount and interest.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter<Double>(Double::class.java, emptySet(), "roi")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "cumulative")

    /**
     * Built on the boxed Double type so that prematureClosureCharges, the only nullable field, can
     * be read and written as null.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter<Double?>(Double::class.javaObjectType, emptySet(), "prematureClosureCharges")

    @Volatile
    private var depositConstructor: Constructor<Deposit>? = null

    /**
     * Keys are accepted in any order; a repeated key overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): Deposit {
        // Every local starts null so a key that never appeared can be told apart from one that was
        // read; a required key sent as JSON null fails at once, inside the loop.
        var uuid: String? = null
        var type: String? = null
        var amount: Int? = null
        var roi: Double? = null
        var compoundingDuration: Int? = null
        var cumulative: Boolean? = null
        var tenure: Int? = null
        var tenureType: String? = null
        var dateOpen: String? = null
        var taxTreatment: String? = null
        var dateClose: String? = null
        var currentValue: Double? = null
        var maturityAmount: Double? = null
        var interest: Double? = null
        var prematureClosureCharges: Double? = null
        var bank: String? = null
        var accountNumber: String? = null
        var accountHolder: String? = null
        var nominee: String? = null
        var note: String? = null
        // Starts with all bits set; reading taxTreatment clears its bit, so mask0 is still -1
        // after the loop only when taxTreatment was absent.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> uuid = stringAdapter.fromJson(reader) ?: throw unexpectedNull("uuid", "uuid", reader)
                1 -> type = stringAdapter.fromJson(reader) ?: throw unexpectedNull("type", "type", reader)
                2 -> amount = intAdapter.fromJson(reader) ?: throw unexpectedNull("amount", "amount", reader)
                3 -> roi = doubleAdapter.fromJson(reader) ?: throw unexpectedNull("roi", "roi", reader)
                4 -> compoundingDuration = intAdapter.fromJson(reader) ?: throw unexpectedNull("compoundingDuration", "compoundingDuration", reader)
                5 -> cumulative = booleanAdapter.fromJson(reader) ?: throw unexpectedNull("cumulative", "cumulative", reader)
                6 -> tenure = intAdapter.fromJson(reader) ?: throw unexpectedNull("tenure", "tenure", reader)
                7 -> tenureType = stringAdapter.fromJson(reader) ?: throw unexpectedNull("tenureType", "tenureType", reader)
                8 -> dateOpen = stringAdapter.fromJson(reader) ?: throw unexpectedNull("dateOpen", "dateOpen", reader)
                9 -> {
                    taxTreatment = stringAdapter.fromJson(reader) ?: throw unexpectedNull("taxTreatment", "taxTreatment", reader)
                    // 0xFFFFFDFF is -1 with bit 9 (0x200) cleared, matching taxTreatment's index 9
                    // in options; a repeated taxTreatment key clears the same bit again and
                    // changes nothing.
                    mask0 = mask0 and 0xFFFFFDFF.toInt()
                }
                10 -> dateClose = stringAdapter.fromJson(reader) ?: throw unexpectedNull("dateClose", "dateClose", reader)
                11 -> currentValue = doubleAdapter.fromJson(reader) ?: throw unexpectedNull("currentValue", "currentValue", reader)
                12 -> maturityAmount = doubleAdapter.fromJson(reader) ?: throw unexpectedNull("maturityAmount", "maturityAmount", reader)
                13 -> interest = doubleAdapter.fromJson(reader) ?: throw unexpectedNull("interest", "interest", reader)
                // No null check: an explicit null and a missing key both leave
                // prematureClosureCharges null.
                14 -> prematureClosureCharges = nullableDoubleAdapter.fromJson(reader)
                15 -> bank = stringAdapter.fromJson(reader) ?: throw unexpectedNull("bank", "bank", reader)
                16 -> accountNumber = stringAdapter.fromJson(reader) ?: throw unexpectedNull("accountNumber", "accountNumber", reader)
                17 -> accountHolder = stringAdapter.fromJson(reader) ?: throw unexpectedNull("accountHolder", "accountHolder", reader)
                18 -> nominee = stringAdapter.fromJson(reader) ?: throw unexpectedNull("nominee", "nominee", reader)
                19 -> note = stringAdapter.fromJson(reader) ?: throw unexpectedNull("note", "note", reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        // endObject runs before any missingProperty check, so an error for a missing required key
        // comes only after the whole object has been consumed.
        reader.endObject()

        // Equal only when taxTreatment was read, and then every value can go straight to the
        // ordinary constructor.
        if (mask0 == 0xFFFFFDFF.toInt()) {
            // The unchecked cast of taxTreatment holds because the mask proves it was assigned,
            // and it is only ever assigned a non-null value; every other required field still
            // throws missingProperty if its key never arrived.
            return Deposit(
                uuid = uuid ?: throw missingProperty("uuid", "uuid", reader),
                type = type ?: throw missingProperty("type", "type", reader),
                amount = amount ?: throw missingProperty("amount", "amount", reader),
                roi = roi ?: throw missingProperty("roi", "roi", reader),
                compoundingDuration = compoundingDuration ?: throw missingProperty("compoundingDuration", "compoundingDuration", reader),
                cumulative = cumulative ?: throw missingProperty("cumulative", "cumulative", reader),
                tenure = tenure ?: throw missingProperty("tenure", "tenure", reader),
                tenureType = tenureType ?: throw missingProperty("tenureType", "tenureType", reader),
                dateOpen = dateOpen ?: throw missingProperty("dateOpen", "dateOpen", reader),
                taxTreatment = taxTreatment as String,
                dateClose = dateClose ?: throw missingProperty("dateClose", "dateClose", reader),
                currentValue = currentValue ?: throw missingProperty("currentValue", "currentValue", reader),
                maturityAmount = maturityAmount ?: throw missingProperty("maturityAmount", "maturityAmount", reader),
                interest = interest ?: throw missingProperty("interest", "interest", reader),
                prematureClosureCharges = prematureClosureCharges,
                bank = bank ?: throw missingProperty("bank", "bank", reader),
                accountNumber = accountNumber ?: throw missingProperty("accountNumber", "accountNumber", reader),
                accountHolder = accountHolder ?: throw missingProperty("accountHolder", "accountHolder", reader),
                nominee = nominee ?: throw missingProperty("nominee", "nominee", reader),
                note = note ?: throw missingProperty("note", "note", reader),
            )
        } else {
            // taxTreatment is missing: use the synthetic defaults constructor with the presence mask.
            val ctor = depositConstructor ?: Deposit::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Double::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                String::class.java, String::class.java, String::class.java,
                String::class.java, Double::class.javaPrimitiveType, Double::class.javaPrimitiveType,
                Double::class.javaPrimitiveType, Double::class.javaObjectType,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { depositConstructor = it }

            // Arguments follow Deposit's parameter order, then mask0, then null for the marker
            // parameter. In Kotlin's defaults constructor a set mask bit makes that parameter take
            // its declared default. For example, an object without taxTreatment leaves mask0 at
            // -1, bit 9 is set, and the null passed for taxTreatment gives way to Deposit's
            // default.
            return ctor.newInstance(
                uuid ?: throw missingProperty("uuid", "uuid", reader),
                type ?: throw missingProperty("type", "type", reader),
                amount ?: throw missingProperty("amount", "amount", reader),
                roi ?: throw missingProperty("roi", "roi", reader),
                compoundingDuration ?: throw missingProperty("compoundingDuration", "compoundingDuration", reader),
                cumulative ?: throw missingProperty("cumulative", "cumulative", reader),
                tenure ?: throw missingProperty("tenure", "tenure", reader),
                tenureType ?: throw missingProperty("tenureType", "tenureType", reader),
                dateOpen ?: throw missingProperty("dateOpen", "dateOpen", reader),
                taxTreatment,
                dateClose ?: throw missingProperty("dateClose", "dateClose", reader),
                currentValue ?: throw missingProperty("currentValue", "currentValue", reader),
                maturityAmount ?: throw missingProperty("maturityAmount", "maturityAmount", reader),
                interest ?: throw missingProperty("interest", "interest", reader),
                prematureClosureCharges,
                bank ?: throw missingProperty("bank", "bank", reader),
                accountNumber ?: throw missingProperty("accountNumber", "accountNumber", reader),
                accountHolder ?: throw missingProperty("accountHolder", "accountHolder", reader),
                nominee ?: throw missingProperty("nominee", "nominee", reader),
                note ?: throw missingProperty("note", "note", reader),
                mask0,
                null,
            )
        }
    }

    /**
     * Writes all twenty keys in options order, so fromJson can read the output back; taxTreatment
     * is always written, even though fromJson accepts it as missing.
     */
    override fun toJson(writer: JsonWriter, value_: Deposit?) {
        // A null Deposit is refused; a caller that needs null output wraps this adapter with
        // nullSafe().
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("uuid"); stringAdapter.toJson(writer, value_.uuid)
        writer.name("type"); stringAdapter.toJson(writer, value_.type)
        writer.name("amount"); intAdapter.toJson(writer, value_.amount)
        writer.name("roi"); doubleAdapter.toJson(writer, value_.roi)
        writer.name("compoundingDuration"); intAdapter.toJson(writer, value_.compoundingDuration)
        writer.name("cumulative"); booleanAdapter.toJson(writer, value_.cumulative)
        writer.name("tenure"); intAdapter.toJson(writer, value_.tenure)
        writer.name("tenureType"); stringAdapter.toJson(writer, value_.tenureType)
        writer.name("dateOpen"); stringAdapter.toJson(writer, value_.dateOpen)
        writer.name("taxTreatment")
        stringAdapter.toJson(writer, value_.taxTreatment)
        writer.name("dateClose"); stringAdapter.toJson(writer, value_.dateClose)
        writer.name("currentValue"); doubleAdapter.toJson(writer, value_.currentValue)
        writer.name("maturityAmount"); doubleAdapter.toJson(writer, value_.maturityAmount)
        writer.name("interest"); doubleAdapter.toJson(writer, value_.interest)
        // Goes through the nullable adapter so that a null prematureClosureCharges is passed on as
        // null instead of failing.
        writer.name("prematureClosureCharges"); nullableDoubleAdapter.toJson(writer, value_.prematureClosureCharges)
        writer.name("bank"); stringAdapter.toJson(writer, value_.bank)
        writer.name("accountNumber"); stringAdapter.toJson(writer, value_.accountNumber)
        writer.name("accountHolder"); stringAdapter.toJson(writer, value_.accountHolder)
        writer.name("nominee"); stringAdapter.toJson(writer, value_.nominee)
        writer.name("note"); stringAdapter.toJson(writer, value_.note)
        writer.endObject()
    }

    /**
     * The capacity 29 is the exact length of the result: 21 characters for
     * "GeneratedJsonAdapter(", 7 for "Deposit" and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Deposit").append(')')
    }
}
