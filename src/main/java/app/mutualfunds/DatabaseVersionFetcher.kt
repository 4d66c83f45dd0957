/*
 * Fetches one database content version number from a remote endpoint and returns it, or -1 when
 * the request or decoding fails. The request carries a fixed User-Agent and goes through the
 * shared client, wrapped for performance tracing. The JSON body is decoded into the nested
 * serializable class. Network and parse errors are logged, not thrown.
 */
package app.mutualfunds

import android.content.Context
import app.format.getClient
import app.format.json
import app.license.CrashLogger
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.Request
import java.io.IOException

object DatabaseVersionFetcher {
	fun fetchDatabaseContentVersion(context: Context, forceNetwork: Boolean = false): Long {
		val client = getClient(context)
		var dbContentVersion: DatabaseContentVersion? = null
		try {
			val headers =
				Headers
					.Builder()
					.apply {
						add("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:126.0) Gecko/20100101 Firefox/126.0")
						for ((name, value) in emptyMap<String, String>()) {
							add(name, value)
						}
					}.build()
			// With forceNetwork set, the request skips any cached response and must reach the
			// server.
			val request =
				Request
					.Builder()
					.url("https://api.fundtracker.example/api/mutual_funds/db_content_version_v1.php")
					.headers(headers)
					.apply { if (forceNetwork) cacheControl(CacheControl.FORCE_NETWORK) }
					.build()
			val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
			// The use block closes the response on every exit, including the throws inside it,
			// which reach the IOException handler.
			response.use { r ->
				if (!r.isSuccessful) throw IOException("Unexpected response (${r.code})")
				val body = r.body ?: (throw IOException("Invalid response"))
				dbContentVersion =
					json.decodeFromString<DatabaseContentVersion>(
						string = body.source().readUtf8(),
					)
			}
		} catch (e: IOException) {
			CrashLogger.logError(
				"cl.co",
				IOException(
					"Couldn't get https://api.fundtracker.example/api/mutual_funds/db_content_version_v1.php",
					e,
				),
			)
		} catch (e: IllegalArgumentException) {
			// kotlinx serialization failures, such as a malformed body or a missing
			// database_content_version key, extend IllegalArgumentException and land here.
			CrashLogger.logError(
				"cl.co",
				IllegalArgumentException(
					"Couldn't parse response from https://api.fundtracker.example/api/mutual_funds/db_content_version_v1.php",
					e,
				),
			)
		}

		// The value stays null only when a catch branch ran, so -1 marks failure for callers.
		return dbContentVersion
			?.databaseContentVersion
			?: -1 // failed
	}

	@Serializable
	@SerialName("in.synoren.myportfolio.client.mutualfunds.DatabaseContentVersion.Result")
	data class DatabaseContentVersion(
		@SerialName("database_content_version")
		val databaseContentVersion: Long,
	) {
		override fun toString(): String = "Result(databaseContentVersion=$databaseContentVersion)"
	}
}
