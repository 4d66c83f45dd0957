/*
 * Stand-in for Google sign-in (play-services-auth), which needs Google Play services and does not
 * run here. The sign-in screen (internal/SignInHubActivity) answers at once with a test account;
 * the signed-in account is kept in the app's own preferences, where silent sign-in finds it until
 * sign-out. Only the members that the app calls are here.
 */
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    const val EXTRA_EMAIL = "googleSignInAccount"
    private const val PREFS = "google_sign_in_stand_in"

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context.applicationContext, options)

    /** The account that the sign-in screen answered with (and signed in). */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL) ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        return Tasks.forResult(GoogleSignInAccount(email))
    }

    @JvmStatic
    fun signedInEmail(context: Context): String? = prefs(context).getString("email", null)

    internal fun signIn(context: Context, email: String) = prefs(context).edit().putString("email", email).commit()

    internal fun signOut(context: Context) = prefs(context).edit().remove("email").commit()

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

class GoogleSignInClient(private val context: Context, val options: GoogleSignInOptions) {
    val signInIntent: Intent get() = Intent(context, SignInHubActivity::class.java)

    fun silentSignIn(): Task<GoogleSignInAccount> = GoogleSignIn.signedInEmail(context)
        ?.let { Tasks.forResult(GoogleSignInAccount(it)) }
        ?: Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))

    fun signOut(): Task<Void> {
        GoogleSignIn.signOut(context)
        return Tasks.forResult(null)
    }
}

class GoogleSignInOptions private constructor(val scopes: List<Scope>) {
    class Builder {
        private val scopes = mutableListOf<Scope>()

        fun requestEmail() = this

        fun requestScopes(scope: Scope, vararg more: Scope) = apply { scopes += scope; scopes += more }

        fun build() = GoogleSignInOptions(scopes.toList())
    }
}

class GoogleSignInAccount(val email: String?) {
    val account: Account? get() = email?.let { Account(it, "com.google") }
}
