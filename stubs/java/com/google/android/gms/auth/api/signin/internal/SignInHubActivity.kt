/*
 * Stand-in for Google sign-in's account chooser (see ../GoogleSignIn.kt): it signs in the test
 * account at once and answers its caller with it.
 */
package com.google.android.gms.auth.api.signin.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn

class SignInHubActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GoogleSignIn.signIn(this, TEST_ACCOUNT)
        setResult(RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, TEST_ACCOUNT))
        finish()
    }

    companion object {
        const val TEST_ACCOUNT = "test.account@example.com"
    }
}
