/*
 * Converts TransactionInStocks values to and from JSON objects with eight fixed keys. Each value
 * is delegated to a Moshi adapter for String, Double or Int, and each of those adapters is
 * obtained once, at construction. fromJson reads keys in any order by matching them against a
 * prebuilt options table and skips unknown keys. It builds the object only after the whole JSON
 * object has been read. Every field is required: a JSON null throws as soon as it is read, and a
 * key that never appears throws once the object ends.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

class TransactionInStocksJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TransactionInStocks>() {
  /**
   * The position of each name is the index that fromJson's when matches, so reordering these names
   * would send values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uuid", "symbol", "date",
      "amount", "units", "price", "charges", "transactionType")

  /**
   * One String adapter serves uuid, symbol and date.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "uuid")

  /**
   * One Double adapter serves amount, units, price and charges.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "amount")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "transactionType")

  /**
   * The capacity 41 is the exact length of the result: 21 for the prefix, 19 for the type name and
   * 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("TransactionInStocks").append(')')
  }

  override fun fromJson(reader: JsonReader): TransactionInStocks {
    reader.beginObject()
    // These locals stay null until their key is read, which is how a missing key is detected after
    // the loop.
    var uuid: String? = null
    var symbol: String? = null
    var date: String? = null
    var amount: Double? = null
    var units: Double? = null
    var price: Double? = null
    var charges: Double? = null
    var transactionType: Int? = null
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 when the key is not one of the eight.
      when (reader.selectName(options)) {
        -1 -> {
          // The unknown key and its value are both consumed, so the reader stays positioned on the
          // next key.
          reader.skipName()
          reader.skipValue()
        }
        // A key that is present with a null value fails here, before the missing-key check runs.
        0 -> uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
            reader)
        1 -> symbol = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("symbol",
            "symbol", reader)
        2 -> date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date",
            "date", reader)
        3 -> amount = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("amount",
            "amount", reader)
        4 -> {
          units = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("units",
                "units", reader)
        }
        5 -> price = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("price",
            "price", reader)
        6 -> charges = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("charges",
            "charges", reader)
        7 -> transactionType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "transactionType", "transactionType", reader)
      }
    }
    reader.endObject()
    // If a key appears twice, the last value read wins, because each case simply overwrites its
    // local.
    return TransactionInStocks(
        uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
        symbol = symbol ?: throw Util.missingProperty("symbol", "symbol", reader),
        date = date ?: throw Util.missingProperty("date", "date", reader),
        amount = amount ?: throw Util.missingProperty("amount", "amount", reader),
        units = units ?: throw Util.missingProperty("units", "units", reader),
        price = price ?: throw Util.missingProperty("price", "price", reader),
        charges = charges ?: throw Util.missingProperty("charges", "charges", reader),
        transactionType = transactionType ?: throw Util.missingProperty("transactionType",
            "transactionType", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: TransactionInStocks?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same order as options, and every field is non-null, so the output
    // reads back through fromJson without error.
    writer.beginObject()
    writer.name("uuid")
    stringAdapter.toJson(writer, value_.uuid)
    writer.name("symbol")
    stringAdapter.toJson(writer, value_.symbol)
    writer.name("date")
    stringAdapter.toJson(writer, value_.date)
    writer.name("amount")
    doubleAdapter.toJson(writer, value_.amount)
    writer.name("units")
    doubleAdapter.toJson(writer, value_.units)
    writer.name("price")
    doubleAdapter.toJson(writer, value_.price)
    writer.name("charges")
    doubleAdapter.toJson(writer, value_.charges)
    writer.name("transactionType")
    intAdapter.toJson(writer, value_.transactionType)
    writer.endObject()
  }
}
