package app.telmevan

import android.os.Build
import android.os.ext.SdkExtensions
import androidx.annotation.RequiresApi

internal object SdkExtensionVersion {
    /**
     * Returns the ad services SDK extension version of this device, or 0 below Android R.
     */
    val extensionVersion: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ExtensionVersionHolder.extensionVersion else 0

    /**
     * Keeps the R-only SdkExtensions call in its own class, so that class is loaded only after the
     * SDK_INT check passes.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private object ExtensionVersionHolder {
        val extensionVersion: Int
            get() = SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES)
    }
}
