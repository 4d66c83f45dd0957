package base

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp

/**
 * Starts what the libraries' manifest initializers start on a device (FirebaseInitProvider,
 * WorkManagerInitializer), before the app's own onCreate.
 */
abstract class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Both are process-wide: a second Application in the same process keeps the first ones.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this)
        if (!WorkManager.isInitialized()) WorkManager.initialize(this, Configuration.Builder().build())
    }
}
