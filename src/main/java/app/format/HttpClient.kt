/*
 * Builds one shared OkHttp client and offers helpers that fetch JSON, strings and files through
 * it. getClient must run first, because it fills the file-level cacheDir and okHttpClient, and
 * downloadFile reads cacheDir; calling downloadFile earlier throws on the uninitialized lateinit.
 * Every helper runs its call through FirebasePerfOkHttpClient.execute and turns a non-2xx status
 * or a missing body into an IOException. Caught failures are logged through CrashLogger and
 * returned as null or a failed Result instead of being thrown. A system property can redirect all
 * traffic to another base URL, both in this client and in the Drive transport.
 */
package app.format

import app.license.CrashLogger
import kotlinx.serialization.json.Json
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.google.api.client.http.javanet.NetHttpTransport
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import android.content.Context
import android.os.Build
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.tls.HandshakeCertificates
import okio.HashingSource
import okio.buffer
import okio.sink
import okio.source
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

/**
 * Shared Json instance that skips unknown keys in the input instead of failing on them.
 */
val json = Json { ignoreUnknownKeys = true }

fun getClient(context: Context): OkHttpClient {
    // cacheDir comes from the first context only; later calls keep it even when they pass a
    // different context.
    if (!::cacheDir.isInitialized) {
        cacheDir = context.cacheDir
    }
    // After the first build the same client is returned, so its cookie jar, cache and settings are
    // shared by all callers and the builder below runs once.
    if (::okHttpClient.isInitialized) return okHttpClient

    // Redirects are not followed, so a 3xx response reaches the helpers, which treat it as
    // unsuccessful and fail. The 25 MiB cache lives in an http folder under the context's cache
    // directory.
    var builder = OkHttpClient().newBuilder()
        .cookieJar(NseCookieJar())
        .connectTimeout(30000L, TimeUnit.MILLISECONDS)
        .readTimeout(60000L, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .cache(Cache(File(context.cacheDir, "http"), 25L * 1024 * 1024))
        // Setting "myportfolio.backend.url" (e.g. http://127.0.0.1:8089, the stand-in in stubs/) sends every
        // request there, whatever host the code names. Read per request, so it works on the cached client.
        .addInterceptor { chain ->
            val base = System.getProperty(BACKEND_URL_PROPERTY)?.toHttpUrl()
            val request = chain.request()
            chain.proceed(if (base == null) request else request.newBuilder()
                .url(request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port)
                    // The stand-in's JDK server refuses raw braces (the BSE index query); encoded they read the same.
                    .encodedQuery(request.url.encodedQuery?.replace("{", "%7B")?.replace("}", "%7D")).build()).build())
        }
        .also {
            // Below API 25, trust the bundled root certificate in addition to the platform ones
            if (Build.VERSION.SDK_INT < 25) {
                val certificatePem = """
-----BEGIN CERTIFICATE-----
MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw
TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh
cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4
WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu
ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY
MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc
h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+
0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U
A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW
T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH
B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC
B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv
KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn
OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn
jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw
qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI
rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV
HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq
hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL
ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ
3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK
NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5
ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur
TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC
jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc
oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq
4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA
mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d
emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=
-----END CERTIFICATE-----""".trimIndent().toByteArray()
                // The PEM text is parsed as X.509 and cast to X509Certificate. A malformed block
                // would throw here, while the client is being built.
                val certificateFactory = CertificateFactory.getInstance("X.509")
                val certificate = certificateFactory.generateCertificate(ByteArrayInputStream(certificatePem))
                val handshakeCertificates = HandshakeCertificates.Builder().addTrustedCertificate(certificate as X509Certificate).addPlatformTrustedCertificates().build()
                // The socket factory and its matching trust manager are set together, so
                // handshakes on these older versions accept chains ending in either the bundled
                // root or a platform root.
                it.sslSocketFactory(handshakeCertificates.sslSocketFactory(), handshakeCertificates.trustManager)
            }
        }.build()

    okHttpClient = builder
    return builder
}

/**
 * Removes at most one cached entry: the first whose URL contains the given string, which may be a
 * longer URL that merely includes it. Without a cache it does nothing. The iterator's remove
 * deletes the entry from the cache.
 */
private fun evictUrl(okHttpClient: OkHttpClient, url: String) {
    val cache = okHttpClient.cache ?: return
    with(cache.urls()) {
        while (hasNext()) {
            if (next().contains(url)) {
                remove()
                break
            }
        }
    }
}

/**
 * Streams the body through an MD5 hashing source into a new temp file in cacheDir. It then
 * compares the hex digest with md5Checksum ignoring case, so ABC123 and abc123 match. The returns
 * in the catch blocks leave the whole function from inside the inline also, after deleting the
 * partial file. Only when no exception is caught is the file wrapped in a success.
 */
fun downloadFile(okHttpClient: OkHttpClient, url: String, md5Checksum: String): Result<File> =
    File.createTempFile(COM_TEXT, null, cacheDir).also { dest ->
        try {
            // FORCE_NETWORK skips the HTTP cache, so the file and its digest come from the server.
            val request = Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(url).build()
            FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request)).use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected response (${response.code})")
                val source = response.body?.byteStream()?.source() ?: throw IOException("Invalid response")
                HashingSource.md5(source).use { hashingSource ->
                    dest.sink().buffer().use { sink -> sink.writeAll(hashingSource) }
                    // The hash is read only after writeAll has drained the source, so it covers
                    // the full body.
                    hashingSource.hash.hex().also { md5 ->
                        if (!md5Checksum.equals(md5, ignoreCase = true)) {
                            // This is thrown inside the try, so the IOException branch below logs
                            // it, deletes the file and returns the failure.
                            throw IOException("MD5 checksum ($md5) of downloaded file does not match with $md5Checksum")
                        }
                    }
                }
            }
        } catch (e: NoSuchAlgorithmException) {
            CrashLogger.logError(CO_TEXT, e)
            dest.delete()
            return Result.failure(e)
        } catch (e: IOException) {
            CrashLogger.logError(CO_TEXT, IOException("Couldn't get $url", e))
            dest.delete()
            return Result.failure(e)
        }
    }.let(Result.Companion::success)

/**
 * Posts requestBody and decodes the reply with a Moshi adapter for type. Network, status and
 * JSON-shape failures all end as null after being logged with the URL.
 */
fun <T> postJson(okHttpClient: OkHttpClient, url: String, requestBody: RequestBody, type: Class<T>): T? = try {
    val request = Request.Builder().url(url).post(requestBody).build()
    FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request)).use { response ->
        if (!response.isSuccessful) throw IOException("Unexpected response (${response.code})")
        val body = response.body ?: throw IOException("Invalid response")
        Moshi.Builder().build().adapter(type).fromJson(body.source())
    }
} catch (e: IOException) {
    CrashLogger.logError(CO_TEXT, IOException("Couldn't get $url", e))
    null
} catch (e: JsonDataException) {
    CrashLogger.logError(CO_TEXT, JsonDataException("Couldn't parse response from $url", e))
    null
}

/**
 * Headers are built with add, so a custom User-Agent entry is appended next to USER_AGENT2 rather
 * than replacing it, unlike addCustomHeaders. When forceNetwork is false the response may come
 * from the HTTP cache.
 */
fun <T> fetchJson(okHttpClient: OkHttpClient, url: String, type: Class<T>, customHeaders: Map<String, String> = emptyMap(), forceNetwork: Boolean = false): T? =
    try {
        val headers = Headers.Builder()
            .add("User-Agent", USER_AGENT2)
            .also {
                customHeaders.forEach { header ->
                    it.add(header.key, header.value)
                }
            }.build()
        val request = Request.Builder()
            .url(url)
            .headers(headers)
            .also {
                if (forceNetwork) it.cacheControl(CacheControl.FORCE_NETWORK)
            }
            .build()
        // The use block closes the response once Moshi has read the source, whether parsing
        // succeeds or throws.
        FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request)).use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected response (${response.code})")
            val body = response.body ?: throw IOException("Invalid response")
            Moshi.Builder().build().adapter(type).fromJson(body.source())
        }
    } catch (e: IOException) {
        CrashLogger.logError(CO_TEXT, IOException("Couldn't get $url", e))
        null
    } catch (e: JsonDataException) {
        CrashLogger.logError(CO_TEXT, JsonDataException("Couldn't parse response from $url", e))
        null
    }

/**
 * When evictCache is set, one matching cache entry is dropped first, so this call goes to the
 * network unless another cached entry still matches; otherwise the cache may answer. The body is
 * read whole into memory.
 */
fun fetchString(okHttpClient: OkHttpClient, url: String, evictCache: Boolean = false): Result<String> =
    try {
        if (evictCache) evictUrl(okHttpClient, url)
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT2)
            .build()
        FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request)).use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected response (${response.code})")
            response.body?.string()?.let { string ->
                string
            } ?: throw IOException("Invalid response")
        }.let { Result.success(it) }
    } catch (e: UnknownHostException) {
        CrashLogger.logError(CO_TEXT, IOException("Couldn't get $url", e))
        Result.failure(e)
    } catch (e: IOException) {
        CrashLogger.logError(CO_TEXT, IOException("Couldn't get $url", e))
        Result.failure(e)
    }

/**
 * Uses header, which replaces existing values. A custom User-Agent key therefore overrides
 * USER_AGENT2, and because header names are case-insensitive, a key such as user-agent does too.
 */
fun Request.Builder.addCustomHeaders(customHeaders: Map<String, String>) {
    header("User-Agent", USER_AGENT2)
    customHeaders.forEach { header ->
        header(header.key, header.value)
    }
}

/**
 * Set once by getClient and returned by it on later calls.
 */
private lateinit var okHttpClient: OkHttpClient
/**
 * Set by getClient and read by downloadFile for its temp files.
 */
private lateinit var cacheDir: File
private const val USER_AGENT2 = "Mozilla/5.0 (X11; Linux x86_64; rv:126.0) Gecko/20100101 Firefox/126.0"
/**
 * Prefix for the names of downloadFile's temp files.
 */
private const val COM_TEXT = "Com"
/**
 * Tag passed with every error this file logs to CrashLogger.
 */
const val CO_TEXT = "cl.co"
/**
 * Name of the system property that getClient's interceptor and driveTransport read on each
 * request; when it is unset, the requested host is used.
 */
const val BACKEND_URL_PROPERTY = "myportfolio.backend.url"

/** The Drive client's transport; like getClient, it sends every request to the setting's base URL when that is set. */
fun driveTransport(): NetHttpTransport = NetHttpTransport.Builder().setConnectionFactory { url ->
    val base = System.getProperty(BACKEND_URL_PROPERTY)?.let { URL(it) }
    (if (base == null) url else URL(base.protocol, base.host, base.port, url.file)).openConnection() as HttpURLConnection
}.build()
