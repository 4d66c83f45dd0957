/*
 * Shows a Google Mobile Ads banner at the bottom of a Compose screen when enabledState allows it.
 * One AdView is remembered per composition. A DisposableEffect ties its resume, pause and destroy
 * calls to the host lifecycle, and LifecycleRemover detaches that observer when the effect is
 * disposed. The AndroidView factory then sets the unit id, an anchored adaptive size for the
 * screen width and a BannerAdListener on that same view, and loads it with a request from
 * buildAdRequest.
 */
package app.ui.common

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import `in`.synoren.myportfolio.R
import app.ui.composables.enabledState
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

@Composable
fun BannerAd() {
    val isAdEnabled = enabledState.current
    // When ads are disabled, the composable returns before any AdView is created or bound to the
    // lifecycle.
    if (!isAdEnabled) return

    val context = LocalContext.current
    // remember keeps one AdView across recompositions, so the lifecycle observer and the
    // AndroidView factory both work on the same instance.
    val adView = remember { AdView(context) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the owner: if the owner changes, the old observer is removed and a
    // new one is added for the same view.
    DisposableEffect(lifecycleOwner) { lifecycleOwner.bindLifecycle(adView) }

    // The factory runs once, when the view is first created, so the unit id, size and load request
    // are applied once rather than on every recomposition.
    AndroidView(
        factory = { context.configureAdView(adView = adView) },
        modifier = Modifier.navigationBarsPadding().height(50.dp).fillMaxWidth()
    )
}

private fun LifecycleOwner.bindLifecycle(adView: AdView): DisposableEffectResult {
    // Adding the observer replays events up to the owner's current state, so an owner that is
    // already resumed calls resume on the view at once.
    val lifecycleEventObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> adView.resume()
            Lifecycle.Event.ON_PAUSE -> adView.pause()
            Lifecycle.Event.ON_DESTROY -> adView.destroy()
            else -> {}
        }
    }
    lifecycle.addObserver(lifecycleEventObserver)
    // Returned as the effect result, so Compose removes the observer when the effect is disposed.
    return LifecycleRemover(this, lifecycleEventObserver)
}

private fun Context.configureAdView(adView: AdView) =
    adView.apply {
        adUnitId = getString(R.string.banner_ad_unit_id)
        adSize = adaptiveAdSize()
        // The listener gets this same view so it can ask for a new layout once the ad has loaded.
        adListener = BannerAdListener(adView = this)
        adView.loadAd(buildAdRequest(false))
    }

private fun Context.adaptiveAdSize(): AdSize {
    val displayMetrics = resources.displayMetrics
    // Converts the screen width from pixels to dp and truncates it: 1080 px at density 2.75 gives
    // 392.7, so the ad width is 392.
    val adWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
}

private fun buildAdRequest(isGivenAzureSDKFault: Boolean): AdRequest =
    AdRequest.Builder()
        .apply {
            // The keywords are added to the request only when the flag is true.
            if (isGivenAzureSDKFault) {
                addKeyword("Mutual Fund")
                addKeyword("Stock Market")
                addKeyword("Sovereign Gold Bond")
                addKeyword("Public Provident Fund")
                addKeyword("Fixed Deposit")
                addKeyword("National Savings Certificate")
                addKeyword("Finance")
                addKeyword("Investment")
            }
        }
        .build()
