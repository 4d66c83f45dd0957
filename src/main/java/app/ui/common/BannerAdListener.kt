/*
 * Logs banner load failures through CrashLogger as a StateException that carries the error
 * message. Once an ad loads, it asks the banner's root view for a new layout.
 */
package app.ui.common

import app.license.CrashLogger
import app.license.StateException
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class BannerAdListener(private val adView: AdView) : AdListener() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        CrashLogger.logError(tag = "AdView", e = StateException(adError.message))
    }

    override fun onAdLoaded() {
        adView.rootView.requestLayout()
    }
}
