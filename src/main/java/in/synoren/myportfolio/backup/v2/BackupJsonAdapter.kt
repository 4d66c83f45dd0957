/*
 * Moshi adapter that reads and writes Backup as a JSON object. It delegates each field to its own
 * adapter. Field presence is tracked in a bitmask, so the defaults declared in Backup apply when
 * fields are absent.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

internal class BackupJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Backup>() {
  private val options: JsonReader.Options = JsonReader.Options.of("portfolios", "pinnedStockIndices",
      "version")

  private val portfoliosAdapter: JsonAdapter<List<Portfolio>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Portfolio::class.java),
      emptySet(), "portfolios")

  private val pinnedStockIndicesAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "pinnedStockIndices")

  private val versionAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "version")

  @Volatile
  private var constructorRef: Constructor<Backup>? = null

  override fun toString(): String = "GeneratedJsonAdapter(${"Backup"})"

  override fun fromJson(reader: JsonReader): Backup {
    var portfolios: List<Portfolio>? = null
    var pinnedStockIndices: List<String>? = null
    var version: Int = 0
    // All bits start set. Bit 1 stands for pinnedStockIndices and bit 2 for version, and each bit
    // is cleared once its field has been read. A set bit means "use the default".
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // portfolios
          portfolios = portfoliosAdapter.fromJson(reader) ?: throw Util.unexpectedNull("portfolios",
              "portfolios", reader)
        }
        1 -> {
          // pinnedStockIndices
          pinnedStockIndices = pinnedStockIndicesAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("pinnedStockIndices", "pinnedStockIndices", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // version
          version = versionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
              "version", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The value 0xfffffff9 means both optional fields were read, so the primary constructor can be
    // called directly. Example: JSON with only portfolios leaves mask0 at -1 and takes the else
    // branch.
    if (mask0 == 0xfffffff9.toInt()) {
      return Backup(
        portfolios = portfolios ?: throw Util.missingProperty("portfolios", "portfolios", reader),
        pinnedStockIndices = pinnedStockIndices as List<String>,
        version = version
      )
    } else {
      // When either optional field is missing, the Kotlin defaults constructor is used. It is
      // looked up once and cached in the volatile field; a concurrent first call just repeats the
      // lookup.
      val localConstructor = constructorRef ?: Backup::class.java.getDeclaredConstructor(List::class.java,
          List::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      // The mask tells the constructor which arguments to replace with their declared defaults.
      // With mask -1, pinnedStockIndices becomes an empty list and version becomes 0. A missing
      // portfolios field throws instead.
      return localConstructor.newInstance(
          portfolios ?: throw Util.missingProperty("portfolios", "portfolios", reader),
          pinnedStockIndices,
          version,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Backup?) {
    if (value_ == null) {
      // Null cannot be written directly; callers must wrap the adapter in nullSafe.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("portfolios")
    portfoliosAdapter.toJson(writer, value_.portfolios)
    writer.name("pinnedStockIndices")
    pinnedStockIndicesAdapter.toJson(writer, value_.pinnedStockIndices)
    writer.name("version")
    versionAdapter.toJson(writer, value_.version)
    writer.endObject()
  }
}
