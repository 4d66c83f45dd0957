/*
 * Fetches a mutual fund scheme's net asset value for a date from a remote HTTP endpoint and
 * returns it as a (date, nav) pair. fetchNavForDate formats a LocalDate as an ISO string and
 * delegates to fetchNav. fetchNav builds the query URL, sends a GET through the client from
 * getClient wrapped by Firebase Performance, and decodes the JSON body into a Result. Network,
 * HTTP status and parse failures are logged and turn into null, as does a response lacking either
 * field.
 */
package app.mutualfunds

import android.content.Context
import app.format.formatIsoDate
import app.format.getClient
import app.format.json
import app.license.CrashLogger
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.Headers
import okhttp3.Request
import org.joda.time.LocalDate
import java.io.IOException

object NavFetcher {
    @SerialName("in.synoren.myportfolio.client.mutualfunds.Nav.Result")
    @Serializable
    private data class Result(
        @SerialName("scheme_code")
        val schemeCode: String,
        val date: String? = null,
        val nav: String? = null
    )

    fun fetchNav(context: Context, schemeCode: String, dateStr: String, backwards: Boolean): Pair<String, String>? {
        val url =
            "https://funds.example/api/mutual_funds/nav_v1.php?scheme_code=$schemeCode&date=$dateStr&backwards=${if (backwards) "1" else "0"}"
        val client = getClient(context)
        val headers = emptyMap<String, String>()
        return try {
            val requestBuilder = Headers.Builder().apply {
                add("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:126.0) Gecko/20100101 Firefox/126.0")
                // headers is always empty here, so only the User-Agent is sent.
                headers.forEach { (k, v) ->
                    add(k, v)
                }
            }
            val req = Request.Builder().url(url).headers(requestBuilder.build()).build()
            FirebasePerfOkHttpClient.execute(client.newCall(req)).use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected response (${response.code})")
                val responseBody = response.body ?: throw IOException("Invalid response")
                json.decodeFromString<Result>(
                    deserializer = Result.serializer(),
                    string = responseBody.source().readUtf8()
                )
            }
        } catch (e: IOException) {
            CrashLogger.logError("cl.co", IOException("Couldn't get $url", e))
            null
        } catch (e: IllegalArgumentException) {
            CrashLogger.logError("cl.co", IllegalArgumentException("Couldn't parse response from $url", e))
            null
        }?.let {
            // An empty string counts like null, so {"date":"","nav":"12.3"} yields null rather
            // than a pair.
            if (!it.date.isNullOrEmpty() && !it.nav.isNullOrEmpty()) Pair(it.date, it.nav)
            else null
        }
    }

    fun fetchNavForDate(context: Context, schemeCode: String, date: LocalDate, backwards: Boolean): Pair<String, String>? {
        return fetchNav(context, schemeCode, date.formatIsoDate(), backwards)
    }
}
