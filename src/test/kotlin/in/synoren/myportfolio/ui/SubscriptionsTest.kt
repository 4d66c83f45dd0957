/*
 * Opens SubscriptionsActivity and checks what SubscriptionsModel and PrefsStore hold in three
 * cases: with no billing answer, with a store returning a purchase signed by a local key, and with
 * SignatureVerifier called directly. The file makes one RSA key pair, and sign turns data into the
 * Base64 SHA1withRSA signature given to each Purchase. FakeStore is set into the model's
 * billingClient field by reflection, and reloadBillingInfo then reads purchases and products from
 * it.
 */
package `in`.synoren.myportfolio.ui

import android.app.Activity
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import app.format.isAdsEnabled
import app.format.laEnabled
import app.format.setLaEnabled
import app.license.PrefsStore
import app.license.SignatureVerifier
import app.ui.composables.SubscriptionsModel
import com.android.billingclient.api.*
import `in`.synoren.myportfolio.service.BackgroundUpdateWorker
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * One 2048-bit pair, made when the file's top-level values are first used and shared by every
 * test. Only its public key, passed explicitly, verifies what sign produces.
 */
private val keys: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
/**
 * NO_WRAP keeps the output on one line, with no line breaks inside a signature or key.
 */
private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
/**
 * Signs the UTF-8 bytes of data with the private key and returns the signature in Base64.
 */
private fun sign(data: String) =
    base64(Signature.getInstance("SHA1withRSA").run { initSign(keys.private); update(data.toByteArray()); sign() })

/** The subscriptions screen as the Settings link starts it; billing is the served Play Billing library. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class SubscriptionsTest {
    // Init blocks and property initializers run in order at construction, so the factory is
    // cleared before the rule below launches the activity and builds the model.
    init {
        // Lifecycle keeps the first Application it is given in a static factory, and makes every
        // AndroidViewModel with it: in a JVM that ran other tests, that is an earlier test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @get:Rule
    val rule = createAndroidComposeRule<SubscriptionsActivity>()

    // Asks the activity's ViewModelStore, so each access returns the model stored there, which is
    // created on first access.
    private val model get() = ViewModelProvider(rule.activity)[SubscriptionsModel::class.java]
    // A new PrefsStore over the activity on each access, read at the moment of the assertion.
    private val store get() = PrefsStore(rule.activity)

    @Test
    fun withNoStoreTheScreenOpensUnpaidAndAccessStaysLimited() {
        // waitForIdle lets pending main-thread work finish before the model and preferences are
        // read.
        rule.waitForIdle()
        assertFalse(model.subscribed)
        assertTrue(model.productDetails.isEmpty())
        assertTrue(store.laEnabled)
        assertTrue(store.isAdsEnabled())
    }

    @Test
    fun aPurchaseNotSignedByPlayForTheAppLeavesAccessLimitedAndShowsThePlans() {
        // A paid state left from before, and a store that answers with a purchase of the premium
        // plan signed by some other key.
        store.setLaEnabled(false)
        // purchaseState 0 and mp_premium, the product offered below, make this look like a paid
        // premium purchase; only its signature comes from the local key.
        val purchase = """{"orderId":"GPA.1","packageName":"in.synoren.myportfolio","productIds":["mp_premium"],""" +
            """"purchaseState":0,"purchaseToken":"token","acknowledged":true,"autoRenewing":true}"""
        // ProductDetails has no public constructor, so reflection builds one from its JSON.
        // 999000000 price micros are 999 rupees and P1Y is one year, hence the ₹999/year text
        // expected below.
        val premium = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
            .newInstance("""{"productId":"mp_premium","type":"subs","title":"Premium","name":"Premium","description":"",""" +
                """"subscriptionOfferDetails":[{"basePlanId":"yearly","offerIdToken":"offer","offerTags":[],"pricingPhases":""" +
                """[{"priceAmountMicros":999000000,"priceCurrencyCode":"INR","formattedPrice":"₹999","billingPeriod":"P1Y",""" +
                """"recurrenceMode":1,"billingCycleCount":0}]}]}""")
        // Replacing the private billingClient before reloadBillingInfo makes the reload read
        // purchases and products from FakeStore.
        SubscriptionsModel::class.java.getDeclaredField("billingClient").apply { isAccessible = true }
            .set(model, FakeStore(listOf(Purchase(purchase, sign(purchase))), listOf(premium)))

        model.reloadBillingInfo()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Available plans").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("₹999/year").assertExists()
        rule.onNodeWithText("Activate").assertExists()
        // la was set false at the top, so true here shows the reload set it back. No subscription
        // and no scheduled background work follow either.
        assertTrue(store.laEnabled)
        assertFalse(model.subscribed)
        assertFalse(BackgroundUpdateWorker.isWorkScheduled(rule.activity))
    }

    @Test
    fun onlyTheKeyThatSignedAPurchaseVerifiesIt() {
        val data = """{"orderId":"GPA.2","productIds":["mp_subscription_one_month"]}"""
        val key = base64(keys.public.encoded)
        // The data and the key of its signer verify. Changing one character of the data, or a
        // signature that is not Base64, makes verify return false rather than throw.
        assertTrue(SignatureVerifier.verify(data, sign(data), key))
        assertFalse(SignatureVerifier.verify(data.replace("GPA.2", "GPA.3"), sign(data), key))
        assertFalse(SignatureVerifier.verify(data, "not base64!", key))
        // The app's licence key is not in the source: nothing verifies against the default.
        assertFalse(SignatureVerifier.verify(data, sign(data)))
    }
}

/** A connected Play Store holding the given purchases and products. */
private class FakeStore(val purchases: List<Purchase>, val products: List<ProductDetails>) : BillingClient() {
    /**
     * One OK result, reused by every method that answers.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
    override fun isReady() = true
    override fun getConnectionState() = BillingClient.ConnectionState.CONNECTED
    /**
     * Each callback runs synchronously on the caller's thread before the method returns, with OK
     * and the lists given to the constructor.
     */
    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(ok, purchases)
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
        listener.onProductDetailsResponse(ok, products)
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
        listener.onAcknowledgePurchaseResponse(ok)
    /**
     * Setup finishes at once with OK; endConnection has nothing to release.
     */
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok)
    override fun endConnection() {}
    override fun isFeatureSupported(feature: String): BillingResult = TODO()
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult = TODO()
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener): BillingResult = TODO()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener): BillingResult = TODO()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener): BillingResult = TODO()
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = TODO()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = TODO()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = TODO()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = TODO()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = TODO()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = TODO()
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = TODO()
    override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) = TODO()
    override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) = TODO()
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = TODO()
}
