package app.license

import android.util.Base64
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that Google Play signed a purchase for this app: [verify]'s signature must be the Base64
 * SHA1withRSA signature of the purchase's original JSON under the app's licence key (the Base64
 * X.509 public key of the Play Console). That key is not part of this source, so with the default
 * key no purchase verifies.
 */
object SignatureVerifier {
    private const val LICENCE_KEY = ""

    fun verify(signedData: String, signature: String, publicKey: String = LICENCE_KEY): Boolean {
        if (signedData.isEmpty() || signature.isEmpty() || publicKey.isEmpty()) return false
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                update(signedData.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: IllegalArgumentException) {
            // Not Base64
            false
        } catch (e: GeneralSecurityException) {
            false
        }
    }
}
