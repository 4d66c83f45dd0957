// Stand-in for Firebase Performance's OkHttp wrapper (the library is not served): runs the call
// as it is and records nothing.
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Response

object FirebasePerfOkHttpClient {
    fun execute(call: Call): Response = call.execute()
}
