/*
 * Reschedules the background update worker once the device finishes booting. The companion lets
 * the app turn this receiver on or off at runtime through the package manager.
 */
package `in`.synoren.myportfolio

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import `in`.synoren.myportfolio.service.BackgroundUpdateWorker

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to this receiver is ignored.
        if ("android.intent.action.BOOT_COMPLETED" == intent.action) {
            BackgroundUpdateWorker.schedule(context)
        }
    }

    companion object {
        fun setReceiverEnabled(context: Context, enabled: Boolean) {
            val componentName = ComponentName(context, BootReceiver::class.java)
            // DONT_KILL_APP keeps the running app alive while the component state changes. A
            // disabled receiver gets no boot broadcasts, so nothing is rescheduled after a
            // restart.
            context.packageManager.setComponentEnabledSetting(componentName,
                if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP)
        }
    }
}
