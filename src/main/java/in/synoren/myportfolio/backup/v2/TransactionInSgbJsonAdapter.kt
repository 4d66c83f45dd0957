/*
 * Converts TransactionInSgb to and from a JSON object of 19 keys, using one Moshi adapter per
 * value type. fromJson walks the object once, matching each key by index in the options table and
 * keeping its value in a nullable local. After the closing brace it builds the record, throwing
 * for any required field that was absent. toJson writes the same keys in table order, so its
 * output reads back through fromJson unchanged. redemptionPrice is the only field that tolerates
 * null in either direction.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TransactionInSgbJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TransactionInSgb>() {
  /**
   * Index order is the contract with the when branches in fromJson: 0 is uuid, 12 is
   * redemptionPrice and 18 is transactionType. Inserting a key shifts every later index, and those
   * branches must shift with it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uuid", "code", "symbol", "name",
      "subscriptionStartDate", "subscriptionEndDate", "issueDate", "tenure", "issuePrice",
      "issuePriceOnline", "interestRate", "interestPayoutPeriod", "redemptionPrice", "date",
      "amount", "units", "price", "charges", "transactionType")

  /**
   * One String adapter serves all eight string fields; the trailing name only labels the lookup.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
      "uuid")

  /**
   * Serves tenure, issuePrice, issuePriceOnline, interestPayoutPeriod and units; a fractional JSON
   * number for any of these fails inside this adapter.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, setOf(),
      "tenure")

  /**
   * Primitive double adapter shared by interestRate, amount, price and charges.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
      setOf(), "interestRate")

  /**
   * Asking for the boxed Double type yields an adapter that reads and writes JSON null, which the
   * primitive adapter above does not.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      setOf(), "redemptionPrice")

  /**
   * State is built in two steps: the loop fills one nullable local per field, then the constructor
   * call checks them. For example, {"units": null} throws at once inside the loop. An object with
   * no units key gets through the loop and only throws at the missing-property check.
   */
  override fun fromJson(reader: JsonReader): TransactionInSgb {
    var uuid: String? = null
    var code: String? = null
    var symbol: String? = null
    var name: String? = null
    var subscriptionStartDate: String? = null
    var subscriptionEndDate: String? = null
    var issueDate: String? = null
    var tenure: Int? = null
    var issuePrice: Int? = null
    var issuePriceOnline: Int? = null
    var interestRate: Double? = null
    var interestPayoutPeriod: Int? = null
    var redemptionPrice: Double? = null
    var date: String? = null
    var amount: Double? = null
    var units: Int? = null
    var price: Double? = null
    var charges: Double? = null
    var transactionType: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives the key's position in options, or -1 for a key not in the table; a
      // repeated key simply overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
            reader)
        1 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
            reader)
        2 -> symbol = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("symbol", "symbol",
            reader)
        3 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        4 -> subscriptionStartDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subscriptionStartDate", "subscriptionStartDate", reader)
        5 -> subscriptionEndDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subscriptionEndDate", "subscriptionEndDate", reader)
        6 -> issueDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("issueDate",
            "issueDate", reader)
        7 -> tenure = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tenure", "tenure",
            reader)
        8 -> issuePrice = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("issuePrice",
            "issuePrice", reader)
        9 -> issuePriceOnline = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("issuePriceOnline", "issuePriceOnline", reader)
        10 -> interestRate = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("interestRate", "interestRate", reader)
        11 -> interestPayoutPeriod = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("interestPayoutPeriod", "interestPayoutPeriod", reader)
        // The one branch with no null check: a JSON null here and an absent key both leave
        // redemptionPrice null.
        12 -> redemptionPrice = nullableDoubleAdapter.fromJson(reader)
        13 -> date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date",
            reader)
        14 -> amount = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("amount", "amount",
            reader)
        15 -> units = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("units", "units",
            reader)
        16 -> price = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("price", "price",
            reader)
        17 -> charges = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("charges", "charges", reader)
        18 -> transactionType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("transactionType", "transactionType", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName drops only the key, so skipValue must also consume the whole value, nested
          // objects included, before the next hasNext.
          reader.skipValue()
        }
      }
    }
    // The closing brace is consumed before any missing-field check runs.
    reader.endObject()
    // Required fields are checked in declaration order, and the first null one throws, so one call
    // reports at most one missing field.
    return TransactionInSgb(
        uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
        code = code ?: throw Util.missingProperty("code", "code", reader),
        symbol = symbol ?: throw Util.missingProperty("symbol", "symbol", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        subscriptionStartDate = subscriptionStartDate ?: throw Util.missingProperty("subscriptionStartDate", "subscriptionStartDate", reader),
        subscriptionEndDate = subscriptionEndDate ?: throw Util.missingProperty("subscriptionEndDate", "subscriptionEndDate", reader),
        issueDate = issueDate ?: throw Util.missingProperty("issueDate", "issueDate", reader),
        tenure = tenure ?: throw Util.missingProperty("tenure", "tenure", reader),
        issuePrice = issuePrice ?: throw Util.missingProperty("issuePrice", "issuePrice", reader),
        issuePriceOnline = issuePriceOnline ?: throw Util.missingProperty("issuePriceOnline", "issuePriceOnline", reader),
        interestRate = interestRate ?: throw Util.missingProperty("interestRate", "interestRate", reader),
        interestPayoutPeriod = interestPayoutPeriod ?: throw Util.missingProperty("interestPayoutPeriod", "interestPayoutPeriod", reader),
        redemptionPrice = redemptionPrice,
        date = date ?: throw Util.missingProperty("date", "date", reader),
        amount = amount ?: throw Util.missingProperty("amount", "amount", reader),
        units = units ?: throw Util.missingProperty("units", "units", reader),
        price = price ?: throw Util.missingProperty("price", "price", reader),
        charges = charges ?: throw Util.missingProperty("charges", "charges", reader),
        transactionType = transactionType ?: throw Util.missingProperty("transactionType", "transactionType", reader)
    )
  }

  /**
   * Writes all 19 keys in options order, with redemptionPrice emitted through the nullable
   * adapter. A null record throws instead of producing JSON null.
   */
  override fun toJson(writer: JsonWriter, sgb: TransactionInSgb?) {
    if (sgb == null) {
      // Wrapping this adapter with nullSafe() handles null before this method runs.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("uuid")
    stringAdapter.toJson(writer, sgb.uuid)
    writer.name("code")
    stringAdapter.toJson(writer, sgb.code)
    writer.name("symbol")
    stringAdapter.toJson(writer, sgb.symbol)
    writer.name("name")
    stringAdapter.toJson(writer, sgb.name)
    writer.name("subscriptionStartDate")
    stringAdapter.toJson(writer, sgb.subscriptionStartDate)
    writer.name("subscriptionEndDate")
    stringAdapter.toJson(writer, sgb.subscriptionEndDate)
    writer.name("issueDate")
    stringAdapter.toJson(writer, sgb.issueDate)
    writer.name("tenure")
    intAdapter.toJson(writer, sgb.tenure)
    writer.name("issuePrice")
    intAdapter.toJson(writer, sgb.issuePrice)
    writer.name("issuePriceOnline")
    intAdapter.toJson(writer, sgb.issuePriceOnline)
    writer.name("interestRate")
    doubleAdapter.toJson(writer, sgb.interestRate)
    writer.name("interestPayoutPeriod")
    intAdapter.toJson(writer, sgb.interestPayoutPeriod)
    writer.name("redemptionPrice")
    // With a null redemptionPrice, the writer's serializeNulls setting decides between writing
    // null and dropping the key; fromJson reads either case back as null.
    nullableDoubleAdapter.toJson(writer, sgb.redemptionPrice)
    writer.name("date")
    stringAdapter.toJson(writer, sgb.date)
    writer.name("amount")
    doubleAdapter.toJson(writer, sgb.amount)
    writer.name("units")
    intAdapter.toJson(writer, sgb.units)
    writer.name("price")
    doubleAdapter.toJson(writer, sgb.price)
    writer.name("charges")
    doubleAdapter.toJson(writer, sgb.charges)
    writer.name("transactionType")
    intAdapter.toJson(writer, sgb.transactionType)
    writer.endObject()
  }

  /**
   * 38 is the exact length of "GeneratedJsonAdapter(TransactionInSgb)": 21 + 16 + 1.
   */
  override fun toString(): String = buildString(38) {
    append("GeneratedJsonAdapter(").append("TransactionInSgb").append(')')
  }
}
