/*
 * Tracks the user's subscription status through Google Play Billing and exposes it to the UI as
 * Compose state, along with product details and a loading flag. Creating the view model starts a
 * billing connection. When setup succeeds, reloadBillingInfo queries owned subscriptions first and
 * then the four subscription products. A purchase counts as active if it matches a known product
 * id, is PURCHASED and passes signature verification, and it is acknowledged if needed. The result
 * is saved in PrefsStore as the limited-access flag and mirrored into subscribedState, while setup
 * failures either fall back to that saved flag or retry the connection on the main looper.
 */
package app.ui.composables

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.format.getApplicationContext
import app.format.laEnabled
import app.format.setLaEnabled
import app.license.CrashLogger
import app.license.PrefsStore
import app.license.SignatureVerifier
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import `in`.synoren.myportfolio.service.BackgroundUpdateWorker
import kotlinx.coroutines.launch

/**
 * Registers itself as both the purchase listener and the connection listener, so all billing
 * callbacks arrive on this object.
 */
class SubscriptionsModel(app: Application) : AndroidViewModel(app),
    PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Pending purchases are allowed for one-time products and prepaid plans, and purchase updates
     * are delivered to onPurchasesUpdated below.
     */
    val billingClient: BillingClient = BillingClient.newBuilder(app)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build()
        )
        .setListener(this)
        .build()

    /**
     * Counter for failed connection setups; it is reset to zero after a successful setup and when
     * retrying stops.
     */
    private var retryCount = 0

    private val productDetailsState = mutableStateOf<List<ProductDetails>>(listOf())
    val productDetails get() = productDetailsState.value

    private val purchasesState = mutableStateOf<List<Purchase>>(listOf())
    val purchases get() = purchasesState.value

    /**
     * Starts from the saved flag so the UI shows the last known status before billing answers;
     * subscribed is true when limited access is off.
     */
    private val subscribedState = mutableStateOf(!PrefsStore(app).laEnabled)
    val subscribed get() = subscribedState.value

    private val loadingState = mutableStateOf(false)
    val loading get() = loadingState.value

    init {
        // The connection starts as soon as the view model is created, and its outcome arrives in
        // onBillingSetupFinished.
        connectBillingClient()
    }

    private fun setSubscribed(subscribed: Boolean) {
        subscribedState.value = subscribed
    }

    private fun setProductDetails(productDetailsList: List<ProductDetails>) {
        productDetailsState.value = productDetailsList
    }

    private fun setPurchases(purchases: List<Purchase>) {
        purchasesState.value = purchases
    }

    /**
     * Checks the raw purchase JSON against its signature; on failure the order id is logged and
     * queryPurchases leaves the purchase out.
     */
    private fun verifyPurchase(purchase: Purchase): Boolean {
        val verified = SignatureVerifier.verify(purchase.originalJson, purchase.signature)
        if (!verified) {
            CrashLogger.logError(
                "SUBS",
                IllegalStateException("Invalid purchase (${purchase.orderId})")
            )
        }

        return verified
    }

    /**
     * Acknowledges the purchase by its token; the result is only logged through onAcknowledged and
     * is never retried.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient.acknowledgePurchase(acknowledgePurchaseParams) {
            onAcknowledged(it)
        }
    }

    private fun onAcknowledged(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            CrashLogger.logInfo("SUBS", "Acknowledged purchase")
        } else {
            CrashLogger.logWarning("SUBS", "Unacknowledged purchase")
        }
    }

    /**
     * A connection is started only from DISCONNECTED, so calls made while connecting, connected or
     * closed do nothing.
     */
    private fun connectBillingClient() {
        if (billingClient.connectionState == BillingClient.ConnectionState.DISCONNECTED) {
            billingClient.startConnection(this)
        }
    }

    private suspend fun queryProducts() {
        // Without a connection it only asks for one and returns; once setup succeeds,
        // onBillingSetupFinished reloads and this query runs again.
        if (billingClient.connectionState != BillingClient.ConnectionState.CONNECTED) {
            connectBillingClient()
            return
        }

        val productIds = listOf(
            Product.newBuilder()
                .setProductId("mp_premium")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            Product.newBuilder()
                .setProductId("mp_subscription_one_month")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            Product.newBuilder()
                .setProductId("mp_subscription_three_months")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
            Product.newBuilder()
                .setProductId("mp_subscription_twelve_months")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
        )

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productIds)
            .build()

        val productDetailsResult = billingClient.queryProductDetails(queryProductDetailsParams)
        // When the result is OK, a null list becomes an empty one, and an error also clears the
        // list instead of keeping the previous products.
        if (productDetailsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            CrashLogger.logInfo("SUBS", "Fetched subscription details")
            setProductDetails(productDetailsResult.productDetailsList ?: listOf())
        } else {
            CrashLogger.logError(
                "SUBS",
                string = "Error occurred while querying product details list"
            )

            setProductDetails(listOf())
        }
    }

    private suspend fun queryPurchases() {
        // If the client is not ready, it asks for a connection and returns without changing the
        // saved flag, the subscribed state or the scheduled work.
        if (!billingClient.isReady) {
            connectBillingClient()
            return
        }

        val activePurchases = arrayListOf<Purchase>()

        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        val purchasesResult = billingClient.queryPurchasesAsync(queryPurchasesParams)
        if (purchasesResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            CrashLogger.logInfo("SUBS", "Fetched subscription details")

            purchasesResult.purchasesList.forEach {
                CrashLogger.logDebug("SUBS", "Purchase -> Product(s): ${it.products}")

                // A purchase counts only if any of its products is one of the four ids and it is
                // PURCHASED rather than pending. verifyPurchase runs last, so purchases that fail
                // the earlier checks are never logged as invalid.
                if ((it.products.contains("mp_premium") || it.products.contains(
                        "mp_subscription_one_month"
                    ) || it.products.contains("mp_subscription_three_months") || it.products.contains(
                        "mp_subscription_twelve_months"
                    )) && it.purchaseState == Purchase.PurchaseState.PURCHASED && verifyPurchase(
                        it
                    )
                ) {
                    activePurchases.add(it)

                    // Acknowledgement starts here without waiting for its result, and it does not
                    // change whether the purchase counts as active.
                    if (!it.isAcknowledged) {
                        acknowledgePurchase(it)
                    }
                }
            }
        }

        // Access stays limited (la) unless an active purchase was found
        val laEnabled = activePurchases.isEmpty()
        // A failed purchase query also leaves the list empty, so it sets the stored flag like a
        // user without a subscription.
        if (laEnabled) {
            CrashLogger.logWarning("SUBS", "Not premium user")
        }

        // Example: one verified PURCHASED mp_subscription_one_month purchase gives laEnabled false
        // and subscribed true, while no matching purchase gives laEnabled true and subscribed
        // false. The saved value becomes the starting state on the next launch.
        PrefsStore(getApplication<Application>()).setLaEnabled(laEnabled)

        setPurchases(activePurchases)

        setSubscribed(!laEnabled)

        // Runs after every query that got past the readiness check, whatever that query found.
        BackgroundUpdateWorker.schedule(getApplicationContext())
    }

    /**
     * Purchases are queried before products, one after the other in viewModelScope, so the work
     * stops if the view model is cleared.
     */
    fun reloadBillingInfo() = viewModelScope.launch {
        queryPurchases()
        queryProducts()
    }

    private fun setLoading(loading: Boolean) {
        loadingState.value = loading
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        when {
            // Only a successful update with a non-null list starts a full reload, which queries
            // purchases again instead of using the delivered list.
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                CrashLogger.logWarning("SUBS", "On purchase updated")
                reloadBillingInfo()
            }
            billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                CrashLogger.logInfo("SUBS", "Purchase -> User canceled the purchase")
            }
            else -> {
                CrashLogger.logWarning("SUBS", "Purchase -> Error occurred during purchase")
            }
        }
    }

    /**
     * OK starts a reload. Three setup errors fall back to the saved flag, and every other error
     * retries after five seconds until the counter passes 5.
     */
    override fun onBillingSetupFinished(setupResult: BillingResult) {
        when (setupResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                CrashLogger.logInfo("SUBS", "Billing client started")

                setLoading(true)
                // Resetting here gives a later failure a new set of retries.
                retryCount = 0

                reloadBillingInfo()
            }
            else -> {
                CrashLogger.logWarning("SUBS", "Billing client start failed")

                Firebase.crashlytics
                    .log("Billing connection failed. Error(${setupResult.responseCode}): ${setupResult.debugMessage}")

                setLoading(false)

                // Together with the pre-increment below, each retryable failure raises the counter
                // by two. Counts 2 and 4 lead to a retry, and the third failure in a row reaches
                // 6, stops retrying and resets the counter.
                retryCount++

                when (setupResult.responseCode) {
                    // These codes are not retried, and the subscribed state is taken again from
                    // the flag saved by the last completed purchase query.
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->
                        setSubscribed(!PrefsStore(getApplication<Application>()).laEnabled)
                    else -> if (++retryCount <= 5) {
                        // Retry after an interval of 5 seconds
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The delayed call reconnects only if the client is still DISCONNECTED
                            // at that time.
                            connectBillingClient()
                        }, 5000L)
                    } else {
                        // If retry count exceeded the limit then dont retry anymore
                        retryCount = 0
                    }
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        // Only the loading flag is cleared here; a later reloadBillingInfo call reconnects,
        // because each query asks for a connection when the client is not ready.
        setLoading(false)
    }
}
