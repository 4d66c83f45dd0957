/*
 * Startup hook that applies the saved share-usage preference to Firebase analytics and crash
 * reporting, starts a remote config fetch, and initializes the ads SDK only when the license prefs
 * allow it. It then registers three background workers: one by enqueue and two by schedule.
 */
package `in`.synoren.myportfolio

import base.BaseApplication

import com.google.android.gms.ads.MobileAds
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.remoteconfig.remoteConfig

import app.license.PrefsStore

import `in`.synoren.myportfolio.service.BackgroundListsUpdateWorker
import `in`.synoren.myportfolio.service.BackgroundUpdateWorker
import `in`.synoren.myportfolio.service.GoogleDriveBackupWorker

import app.format.getDefaultPreferences
import app.format.isAdsEnabled
import app.format.isShareUsageEnabled

class MyApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()

        val prefs = getDefaultPreferences()
        val enableAnalytics = prefs.isShareUsageEnabled()

        // Analytics and Crashlytics both follow the one share-usage flag, so opting out turns off
        // both collectors together.
        Firebase.analytics.setAnalyticsCollectionEnabled(enableAnalytics)
        Firebase.crashlytics.setCrashlyticsCollectionEnabled(enableAnalytics)
        Firebase.remoteConfig.fetch()

        // When isAdsEnabled returns false, MobileAds is never initialized for this process.
        if (PrefsStore(this).isAdsEnabled()) {
            MobileAds.initialize(this)
        }

        BackgroundListsUpdateWorker.enqueue(this)
        BackgroundUpdateWorker.schedule(this)
        GoogleDriveBackupWorker.schedule(this)
    }
}
