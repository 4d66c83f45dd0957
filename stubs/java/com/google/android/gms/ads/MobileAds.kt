// Stand-in for the Google Mobile Ads SDK entry point (play-services-ads is not served): starting
// it does nothing, no ad is ever loaded.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context) {
    }
}
