/*
 * Converts Transaction values to and from JSON objects with twelve fixed keys, using one String,
 * one Double and one Int adapter from Moshi. While reading, it tracks whether uuid, charges and
 * status were present in a bit mask. When all three are present, fromJson calls the Transaction
 * constructor directly. Otherwise it looks up a constructor by reflection, caches it in a volatile
 * field, and passes the mask so that Kotlin's default values replace the absent ones. toJson
 * writes all twelve keys in a fixed order and rejects a null value.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util
import java.lang.reflect.Constructor

class TransactionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Transaction>() {
  /**
   * Names are listed in the order of fromJson's indexes 0 to 11, which also matches the order of
   * the constructor's parameters.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uuid", "schemeCode",
        "schemeName", "isinDivPayout", "isinDivReinvestment", "date", "amount",
        "units", "nav", "charges", "status", "transactionType")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "uuid")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "amount")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "status")

  /**
   * Marking the field volatile lets a constructor found on one thread be seen by other threads.
   * Two threads racing here would both perform the lookup and store the same constructor, which
   * only repeats work.
   */
  @Volatile
  private var constructorRef: Constructor<Transaction>? = null

  /**
   * The capacity 33 is the exact length of the result: 21 for the prefix, 11 for "Transaction" and
   * 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("Transaction").append(')')
  }

  override fun fromJson(reader: JsonReader): Transaction {
    // These start at 0.0 and 0 so that non-null placeholders can be passed to the reflective call.
    // When a key is absent, its mask bit stays set, and Kotlin then uses the parameter's default
    // instead of the placeholder.
    var charges: Double? = 0.0
    var status: Int? = 0
    reader.beginObject()
    // uuid may still be null when it reaches the reflective call; that is allowed only because its
    // mask bit tells the constructor to ignore it.
    var uuid: String? = null
    var amount: Double? = null
    var schemeCode: String? = null
    var schemeName: String? = null
    var isinDivPayout: String? = null
    var isinDivReinvestment: String? = null
    var date: String? = null
    var units: Double? = null
    var nav: Double? = null
    var transactionType: Int? = null
    // A cleared bit marks a parameter with a default value that was read: uuid, charges, status
    var mask = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
              reader)
          // 0x1 is bit 0, the index of uuid.
          mask = mask and 0x1.inv()
        }
        1 -> schemeCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("schemeCode",
            "schemeCode", reader)
        2 -> schemeName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("schemeName",
            "schemeName", reader)
        3 -> isinDivPayout = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "isinDivPayout", "isinDivPayout", reader)
        4 -> isinDivReinvestment = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("isinDivReinvestment",
                "isinDivReinvestment", reader)
        5 -> date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date",
            reader)
        6 -> amount = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("amount",
            "amount", reader)
        7 -> units = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("units", "units",
            reader)
        8 -> nav = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("nav", "nav",
            reader)
        9 -> {
          charges = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("charges",
              "charges", reader)
          // 0x200 is bit 9, the index of charges in the constructor's parameter list.
          mask = mask and 0x200.inv()
        }
        10 -> {
          status = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
              reader)
          // 0x400 is bit 10, the index of status.
          mask = mask and 0x400.inv()
        }
        11 -> {
           // transactionType has no mask bit, so a missing transactionType throws on both
           // construction paths.
           transactionType = intAdapter.fromJson(reader) ?: throw
           Util.unexpectedNull("transactionType", "transactionType", reader)
        }
      }
    }
    reader.endObject()
    // The mask equals this value only when all three bits have been cleared. For example, if only
    // charges is missing, the mask is -1 with bits 0 and 10 cleared, which gives 0xFFFFFBFE rather
    // than 0xFFFFF9FE, so the reflective path runs.
    if (mask == (0x1 or 0x200 or 0x400).inv()) {
      // Every parameter with a default was present, so the primary constructor is called directly
      return Transaction(
          uuid = uuid as String,
          schemeCode = schemeCode ?: throw Util.missingProperty("schemeCode", "schemeCode", reader),
          schemeName = schemeName ?: throw Util.missingProperty("schemeName", "schemeName", reader),
          isinDivPayout = isinDivPayout ?: throw Util.missingProperty("isinDivPayout",
              "isinDivPayout", reader),
          isinDivReinvestment = isinDivReinvestment ?: throw Util.missingProperty(
              "isinDivReinvestment", "isinDivReinvestment", reader),
          date = date ?: throw Util.missingProperty("date", "date", reader),
          amount = amount ?: throw Util.missingProperty("amount", "amount", reader),
          units = units ?: throw Util.missingProperty("units", "units", reader),
          nav = nav ?: throw Util.missingProperty("nav", "nav", reader),
          charges = charges as Double,
          status = status as Int,
          transactionType = transactionType ?: throw Util.missingProperty("transactionType",
              "transactionType", reader)
      )
    }
    // Otherwise the synthetic defaults constructor fills in the missing values from the mask
    val localConstructor: Constructor<Transaction> = this.constructorRef
        ?: Transaction::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            String::class.java,
            Double::class.java,
            Double::class.java,
            Double::class.java,
            Double::class.java,
            Int::class.java,
            Int::class.java,
            Int::class.java,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }
    // Arguments follow the declared parameter order. The mask fills the third Int slot and null
    // fills the DEFAULT_CONSTRUCTOR_MARKER slot. Parameters without a mask bit still throw if they
    // are missing.
    return localConstructor.newInstance(
        uuid,
        schemeCode ?: throw Util.missingProperty("schemeCode", "schemeCode", reader),
        schemeName ?: throw Util.missingProperty("schemeName", "schemeName", reader),
        isinDivPayout ?: throw Util.missingProperty("isinDivPayout", "isinDivPayout", reader),
        isinDivReinvestment ?: throw Util.missingProperty("isinDivReinvestment",
            "isinDivReinvestment", reader),
        date ?: throw Util.missingProperty("date", "date", reader),
        amount ?: throw Util.missingProperty("amount", "amount", reader),
        units ?: throw Util.missingProperty("units", "units", reader),
        nav ?: throw Util.missingProperty("nav", "nav", reader),
        charges,
        status,
        transactionType ?: throw Util.missingProperty("transactionType", "transactionType", reader),
        mask,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: Transaction?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every field is written, including charges and status when they are zero. As a result, output
    // read back through fromJson always takes the direct constructor path.
    writer.beginObject()
    writer.name("uuid")
    stringAdapter.toJson(writer, value_.uuid)
    writer.name("schemeCode")
    stringAdapter.toJson(writer, value_.schemeCode)
    writer.name("schemeName")
    stringAdapter.toJson(writer, value_.schemeName)
    writer.name("isinDivPayout")
    stringAdapter.toJson(writer, value_.isinDivPayout)
    writer.name("isinDivReinvestment")
    stringAdapter.toJson(writer, value_.isinDivReinvestment)
    writer.name("date")
    stringAdapter.toJson(writer, value_.date)
    writer.name("amount")
    doubleAdapter.toJson(writer, value_.amount)
    writer.name("units")
    doubleAdapter.toJson(writer, value_.units)
    writer.name("nav")
    doubleAdapter.toJson(writer, value_.nav)
    writer.name("charges")
    doubleAdapter.toJson(writer, value_.charges)
    writer.name("status")
    intAdapter.toJson(writer, value_.status)
    writer.name("transactionType")
    intAdapter.toJson(writer, value_.transactionType)
    writer.endObject()
  }
}
