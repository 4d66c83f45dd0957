/*
 * Shows the subscription screen and turns its callbacks into Play Billing actions. Selecting a
 * product opens the Google Play subscription management page, and choosing an offer starts a
 * billing flow through the view model's billing client. The view model holds both the purchases
 * and the client. onResume asks it to reload billing info each time the screen comes back to the
 * foreground, so changes made in Play show up.
 */
package `in`.synoren.myportfolio.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import app.resources.MyActivity
import app.ui.composables.SubscriptionsModel
import app.ui.composables.MainView
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams
import com.android.billingclient.api.ProductDetails

class SubscriptionsActivity : MyActivity() {

    /**
     * Scoped to the activity through viewModels, so it survives configuration changes.
     */
    private val viewModel by viewModels<SubscriptionsModel>()

    private fun onManageSubscription(
        productDetails: ProductDetails
    ) {
        // The product id and app package go into the URL query so Play opens that specific
        // subscription.
        val sku = productDetails.productId
        val intent = Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://play.google.com/store/account/subscriptions?sku=$sku&package=in.synoren.myportfolio"))
        startActivity(intent)
    }

    private fun onSubscribe(productDetails: ProductDetails, offerToken: String, upgrade: Boolean) {
        val productDetailsParamsList = listOf(
            ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build()
        )
        // Only a non-upgrade purchase takes the token of the first existing purchase. With upgrade
        // true or no purchases, token is null and the flow is a plain purchase.
        val token = if (!upgrade) viewModel.purchases.firstOrNull()?.purchaseToken else null

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .apply {
                // Replace the existing subscription, if any
                if (token != null) {
                    // WITHOUT_PRORATION swaps the old subscription for the new one without
                    // prorating the remaining time against the new price.
                    setSubscriptionUpdateParams(
                        SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(token)
                            .setSubscriptionReplacementMode(SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION)
                            .build()
                    )
                }
            }.build()

        viewModel.billingClient.launchBillingFlow(this, billingFlowParams)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            // onClose goes through the back dispatcher, so it is handled like a system back press,
            // including any registered back callbacks.
            MainView(
                onClose = { onBackPressedDispatcher.onBackPressed() },
                onSelectProduct = { onManageSubscription(it) },
                onSelect = { productDetails, offerId, upgrade -> onSubscribe(productDetails, offerId, upgrade) }
            )
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.reloadBillingInfo()
    }
}
