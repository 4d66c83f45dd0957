package app.tasks

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager

/** Makes sure the background task runner (WorkManager) is started before a screen queues work. */
object TaskStarter {
    fun start(application: Application) {
        if (!WorkManager.isInitialized()) WorkManager.initialize(application, Configuration.Builder().build())
    }
}
