/*
 * Cookie jar keeping one shared list for every host containing "nse"; each response replaces that
 * list outright, and other hosts neither store nor receive cookies.
 */
package app.format

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class NseCookieJar : CookieJar {
	private val cookieStore = HashMap<String, List<Cookie>>()

	override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
		if (url.host.contains("nse")) {
			cookieStore["NSE"] = cookies
		}
	}

	override fun loadForRequest(url: HttpUrl): List<Cookie> {
		return if (url.host.contains("nse")) {
			val cookies = cookieStore["NSE"]
			cookies.orEmpty()
		} else {
			emptyList()
		}
	}
}
