/* Stand-in (with GoogleAuthUtil) for play-services-auth-base's exception of a failed token request. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
