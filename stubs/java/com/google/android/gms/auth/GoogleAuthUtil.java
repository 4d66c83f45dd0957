/*
 * Stand-in for Google Play services' token service (play-services-auth-base), which does not run
 * here: the Drive client's GoogleAccountCredential asks it for an OAuth token. It hands a fixed
 * token for the account that the sign-in stand-in (api/signin/GoogleSignIn.kt) has signed in, and
 * refuses any other account. The Drive stand-in in stubs/java/stubs/backend takes any token.
 */
package com.google.android.gms.auth;

import android.content.Context;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null || !accountName.equals(GoogleSignIn.signedInEmail(context))) {
            throw new GoogleAuthException("Not signed in: " + accountName);
        }
        return "stand-in-token";
    }

    public static void clearToken(Context context, String token) {
    }
}
