/*
 * Builds Google Sign-In clients that request the user's email and the Drive app-data scope, which
 * grants access to the hidden folder used for backups. Both overloads share the same options and
 * differ only in whether an Activity or a Context backs the client.
 */
package app.drive.backup

import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.services.drive.DriveScopes

object GoogleSignInHelper {
    private fun buildSignInOptions(): GoogleSignInOptions = GoogleSignInOptions.Builder()
            .requestEmail()
            .requestScopes(Scope(DriveScopes.DRIVE_APPDATA))
            .build()

    fun getSignInClient(activity: Activity): GoogleSignInClient = GoogleSignIn.getClient(activity, buildSignInOptions())
    fun getSignInClient(context: Context): GoogleSignInClient = GoogleSignIn.getClient(context, buildSignInOptions())
}
