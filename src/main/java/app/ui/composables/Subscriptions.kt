/*
 * Renders the subscription purchase screen: a top bar with a close button over a scrolling list of
 * product cards, built from the product details and purchases held by SubscriptionsModel. Each
 * card lists the plan's benefits. With no purchase it lists the purchasable plans, and with a
 * matching purchase it shows the renewal state and a manage button. Caller callbacks receive every
 * user decision. onClose dismisses the screen, onSelectProduct opens management of an owned
 * product, and onSelect starts a purchase with the chosen offer token. A plan is reported only
 * after the user confirms a dialog that shows its price and terms.
 */
package app.ui.composables

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.paddingFromBaseline
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import app.theme.AppTheme
import app.ui.common.MpCard
import app.ui.common.Space
import kotlinx.coroutines.launch

/**
 * Static composition local whose default is true; because it is static, providing a new value
 * recomposes the whole subtree below the provider rather than only its readers.
 */
val enabledState = staticCompositionLocalOf { true }

/**
 * Opens the fixed offer-terms page in whatever activity handles ACTION_VIEW for that URL, starting
 * it from the given context.
 */
private fun openOfferTerms(context: Context) {
	val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.example/web/subscription-offer-terms-1y.html"))
	context.startActivity(intent)
}

/**
 * Public entry point that applies AppTheme before building the screen, so all Material lookups
 * below resolve against that theme.
 */
@Composable fun MainView(onClose: () -> Unit, onSelectProduct: (ProductDetails) -> Unit, onSelect: (ProductDetails, offerToken: String, offerType: Boolean) -> Unit) =
	AppTheme { MainViewContent(onClose, onSelectProduct, onSelect) }
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun MainViewContent(onClose: () -> Unit, onSelectProduct: (ProductDetails) -> Unit, onSelect: (ProductDetails, offerToken: String, offerType: Boolean) -> Unit) {
	// The pinned behavior keeps the bar in place but lets it change appearance as content scrolls
	// under it. It only sees that scrolling because the Scaffold's nestedScroll modifier forwards
	// the list's scroll events to it.
	val scrollState = TopAppBarDefaults.pinnedScrollBehavior()
	// The Scaffold hands its inner padding to the content lambda so the list starts below the top
	// bar.
	Scaffold(
		modifier = Modifier.nestedScroll(scrollState.nestedScrollConnection),
		topBar = { MainViewTopBar(scrollState, onClose) },
		content = { ProductListContent(it, onSelectProduct, onSelect) }
	)
}
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun MainViewTopBar(scrollState: TopAppBarScrollBehavior, onClose: () -> Unit) =
	TopAppBar(
		title = {},
		navigationIcon = { MainViewTopBarAction(onClose) },
		scrollBehavior = scrollState
	)
/**
 * The close icon has a null content description, so accessibility services get no label for it.
 */
@Composable private fun MainViewTopBarAction(onClose: () -> Unit) {
	IconButton(onClick = onClose) { Icon(Icons.Default.Close, null) }
}
@Composable private fun ProductListContent(padding: PaddingValues, onSelectProduct: (ProductDetails) -> Unit, onSelect: (ProductDetails, offerToken: String, offerType: Boolean) -> Unit) {
	// viewModel() returns the instance scoped to the current ViewModelStoreOwner, so recomposition
	// reuses the same model and its lists.
	val model: SubscriptionsModel = viewModel()
	LazyColumn(modifier = Modifier.padding(padding), contentPadding = PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
		// Keying by productId lets rows keep their state when the list reorders, and requires
		// product ids to be unique. Every card receives only the first purchase, or null when
		// there are none.
		items(items = model.productDetails, key = ::productIdOf) { product -> ProductDetails(product, model.purchases.firstOrNull(), onSelectProduct, onSelect) }
	}
}
/**
 * Key selector passed as a function reference to items().
 */
private fun productIdOf(product: ProductDetails) = product.productId
@Composable private fun ProductDetails(product: ProductDetails, purchase: Purchase?, onSelectProduct: (ProductDetails) -> Unit, onSelect: (ProductDetails, offerToken: String, offerType: Boolean) -> Unit) {
	// With no purchase, only the product with id "mp_premium" gets a card. With a purchase, only
	// products named in that purchase get one. For example, a purchase containing ["mp_premium"]
	// hides every other product.
	if ((purchase == null && product.productId != "mp_premium") || (purchase != null && !purchase.products.contains(product.productId))) return
	// Past the filter above, this is true exactly when a purchase exists.
	val active = purchase != null && purchase.products.contains(product.productId)
	MpCard(modifier = Modifier.padding(horizontal = 16.dp)) {
		Row(modifier = Modifier.fillMaxWidth()) {
			Text(product.name, modifier = Modifier.paddingFromBaseline(top = 40.dp).alignByBaseline().weight(1f), style = MaterialTheme.typography.titleLarge)
			if (active) Text("Active", modifier = Modifier.alignByBaseline(), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
		}
		Space(8.dp)
		Text("Benefits:", style = MaterialTheme.typography.bodyLarge)
		Space(8.dp)
		Row {
			Icon(Icons.Default.Check, null, tint = Color.Green)
			Space(8.dp)
			Text("No ads", style = MaterialTheme.typography.bodyLarge)
		}
		Space(8.dp)
		Row {
			Icon(Icons.Default.Check, null, tint = Color.Green)
			Space(8.dp)
			Text("Background updates, daily notifications", style = MaterialTheme.typography.bodyLarge)
		}
		Space(8.dp)
		Row {
			Icon(Icons.Default.Check, null, tint = Color.Green)
			Space(8.dp)
			Text("Portfolio status widgets", style = MaterialTheme.typography.bodyLarge)
		}
		Space(8.dp)
		Row {
			Icon(Icons.Default.Close, null, tint = Color.Red)
			Space(8.dp)
			Text("Realtime or delayed stock price update isn't covered", style = MaterialTheme.typography.bodyLarge)
		}
		// Plans are offered only when nothing is purchased. Otherwise the card shows renewal
		// wording based on isAutoRenewing and a manage button that routes the product to
		// onSelectProduct.
		if (purchase == null) ShowAvailablePlans(product, onSelect = onSelect) else {
			HorizontalDivider(Modifier.padding(vertical = 12.dp))
			Text(if (purchase.isAutoRenewing) "Subscription is active and will be automatically renewed and charged as scheduled." else "Subscription is active, but will end on completion of the period.", textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
			Space(8.dp)
			TextButton(onClick = { onSelectProduct(product) }) { Text("Manage subscription") }
			Space(8.dp)
		}
	}
}
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun PlanRow(offer: ProductDetails.PricingPhase, purchase: Purchase?, onClick: () -> Unit) {
	// rememberSaveable keeps the confirm dialog open across configuration changes and process
	// recreation.
	var showActivatePlanConfirm by rememberSaveable { mutableStateOf(false) }
	// recurrence mode 3 is a non-recurring (prepaid) plan
	val isPrepaid = offer.recurrenceMode == 3
	// Maps the ISO 8601 billing period to a price label, ignoring case. For example, a
	// formattedPrice of "$4.99" with "P1M" gives "$4.99/month", and "P3M" gives "$4.99/3 months".
	// Any other period yields an empty string.
	val priceNPeriod = if ("P1Y".equals(offer.billingPeriod, ignoreCase = true)) "${offer.formattedPrice}/year" else if ("P3M".equals(offer.billingPeriod, ignoreCase = true)) "${offer.formattedPrice}/3 months" else if ("P1M".equals(offer.billingPeriod, ignoreCase = true)) "${offer.formattedPrice}/month" else ""
	// The prepaid check runs first, so a prepaid phase always gets the prepaid title whatever its
	// period. Other phases are titled by period, with unknown periods left blank.
	val planTitle = if (isPrepaid) "3 months, prepaid" else if ("P1Y".equals(offer.billingPeriod, ignoreCase = true)) "Yearly, auto-renewing" else if ("P3M".equals(offer.billingPeriod, ignoreCase = true)) "Quarterly, auto-renewing" else if ("P1M".equals(offer.billingPeriod, ignoreCase = true)) "Monthly, auto-renewing" else ""
	// Builds the one-line summary used as the dialog line and the tooltip title. It is blank when
	// the period is none of the three handled ones and the phase is not prepaid.
	val planText = if (isPrepaid) "Plan: $priceNPeriod, prepaid" else if ("P1Y".equals(offer.billingPeriod, ignoreCase = true) || "P3M".equals(offer.billingPeriod, ignoreCase = true) || "P1M".equals(offer.billingPeriod, ignoreCase = true)) "Plan: $priceNPeriod, auto-renewing" else ""
	// The prepaid wording needs both the prepaid mode and P3M. If either is missing, the period
	// alone selects the auto-renewing wording, and unmatched periods get an empty string.
	val terms = if (isPrepaid && "P3M".equals(offer.billingPeriod, ignoreCase = true)) """Prepaid subscription for 3 months.
The subscription shall start immediately upon payment and end after completion of 3 months."""
	else if ("P1Y".equals(offer.billingPeriod, ignoreCase = true)) """Auto-renewing annual subscription.
The subscription shall start immediately upon payment. It will be renewed and your form of payment will be automatically charged every year, until you cancel your subscription.
You can cancel at any time. When you cancel, the subscription will continue till completion; no refund will be made."""
	else if ("P3M".equals(offer.billingPeriod, ignoreCase = true)) """Auto-renewing quarterly subscription.
The subscription shall start immediately upon payment. It will be renewed and your form of payment will be automatically charged every 3 months, until you cancel your subscription.
You can cancel at any time. When you cancel, the subscription will continue till completion; no refund will be made."""
	else if ("P1M".equals(offer.billingPeriod, ignoreCase = true)) """Auto-renewing monthly subscription.
The subscription shall start immediately upon payment. It will be renewed and your form of payment will be automatically charged every month, until you cancel your subscription.
You can cancel at any time. When you cancel, the subscription will continue till completion; no refund will be made."""
	else ""
	// A persistent tooltip stays visible until the user dismisses it, rather than hiding after a
	// timeout.
	val tooltipState = rememberTooltipState(isPersistent = true)
	// Needed because tooltipState.show() is a suspend function and cannot run directly inside an
	// onClick handler.
	val scope = rememberCoroutineScope()
	// Confirm closes the dialog before calling onClick, so the purchase callback runs with the
	// dialog already dismissed. Cancel and outside taps only close it.
	if (showActivatePlanConfirm) AlertDialog(
		onDismissRequest = { showActivatePlanConfirm = false },
		confirmButton = { TextButton(onClick = { showActivatePlanConfirm = false; onClick() }) { Text("Confirm") } },
		dismissButton = { TextButton(onClick = { showActivatePlanConfirm = false }) { Text("Cancel") } },
		title = { Text(if (purchase == null) "Proceed to activate plan?" else "Proceed to switch plan?") },
		text = {
			Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
				Text(planText)
				Text(terms)
				Text("No special promotional offer is applicable.")
			}
		}
	)
	// The rich tooltip repeats the dialog's summary and terms. It opens only through the info
	// button, not through the Activate or Switch action.
	TooltipBox(
		positionProvider = TooltipDefaults.rememberRichTooltipPositionProvider(),
		tooltip = { RichTooltip(title = { Text(planText) }) { Text(terms) } },
		state = tooltipState
	) {
		Row(modifier = Modifier.padding(vertical = 8.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
			Column {
				Text(priceNPeriod, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
				Text(planTitle, style = MaterialTheme.typography.bodyMedium)
			}
			Spacer(Modifier.weight(1f))
			// Launches show() in the remembered scope, so the coroutine is cancelled if this row
			// leaves composition.
			IconButton(onClick = { scope.launch { tooltipState.show() } }) { Icon(Icons.Default.Info, null) }
			// This button only opens the confirmation dialog. The purchase callback runs only from
			// the dialog's Confirm.
			OutlinedButton(onClick = { showActivatePlanConfirm = true }) {
				Text(if (purchase == null) "Activate" else "Switch", overflow = TextOverflow.Ellipsis, maxLines = 1)
			}
		}
	}
}
/**
 * Called here only from the no-purchase branch, so purchase keeps its default null and every row
 * reads Activate. Rows appear in four passes in a fixed order: yearly, monthly, quarterly, then
 * prepaid quarterly. Inside each pass, the break stops at the first matching phase of an offer, so
 * each offer adds at most one row per pass, though several offers can each add one.
 */
@Composable private fun ShowAvailablePlans(product: ProductDetails, purchase: Purchase? = null, onSelect: (ProductDetails, offerToken: String, offerType: Boolean) -> Unit) {
	// Read during composition because the clickable lambda below is not composable and cannot read
	// LocalContext itself.
	val context = LocalContext.current
	Column(modifier = Modifier.fillMaxWidth()) {
		HorizontalDivider(Modifier.padding(vertical = 12.dp))
		Text("Available plans", Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.titleMedium)
		Space(8.dp)
		// when a free-trial offer exists, only that offer's annual plan is shown
		val hasFreeTrialOffer = product.subscriptionOfferDetails?.firstOrNull { it.offerTags.contains("free-trial") } != null
		// Counts emitted rows so that dividers separate rows without preceding the first one, and
		// so the empty message can be chosen at the end.
		var planCount = 0
		product.subscriptionOfferDetails?.forEach { offer ->
			for (phase in offer.pricingPhases.pricingPhaseList) {
				// Yearly pass, keeping only recurrence mode 1 phases. When a free-trial offer
				// exists, untagged offers are skipped. For example, a tagged offer whose phases
				// are a trial period followed by P1Y gives one row from its P1Y phase, while the
				// base yearly offer is hidden.
				if (!"P1Y".equals(phase.billingPeriod, ignoreCase = true) || phase.recurrenceMode != 1 || (hasFreeTrialOffer && !offer.offerTags.contains("free-trial"))) continue
				// The offer token, not the phase, identifies the selection. false marks the plan
				// as not prepaid.
				PlanRow(phase, purchase) { onSelect(product, offer.offerToken, false) }
				planCount++
				break
			}
		}
		product.subscriptionOfferDetails?.forEach { offer ->
			for (phase in offer.pricingPhases.pricingPhaseList) {
				// Monthly pass, with recurrence mode 1 only and no free-trial filtering.
				if (!"P1M".equals(phase.billingPeriod, ignoreCase = true) || phase.recurrenceMode != 1) continue
				if (planCount > 0) HorizontalDivider()
				PlanRow(phase, purchase) { onSelect(product, offer.offerToken, false) }
				planCount++
				break
			}
		}
		product.subscriptionOfferDetails?.forEach { offer ->
			for (phase in offer.pricingPhases.pricingPhaseList) {
				// Quarterly recurring pass, filtered the same way as the monthly one.
				if (!"P3M".equals(phase.billingPeriod, ignoreCase = true) || phase.recurrenceMode != 1) continue
				if (planCount > 0) HorizontalDivider()
				PlanRow(phase, purchase) { onSelect(product, offer.offerToken, false) }
				planCount++
				break
			}
		}
		product.subscriptionOfferDetails?.forEach { offer ->
			for (phase in offer.pricingPhases.pricingPhaseList) {
				// Prepaid pass, taking only P3M phases in recurrence mode 3.
				if (!"P3M".equals(phase.billingPeriod, ignoreCase = true) || phase.recurrenceMode != 3) continue
				if (planCount > 0) HorizontalDivider()
				// The only call that passes true as offerType, which lets the caller tell a
				// prepaid purchase apart.
				PlanRow(phase, purchase) { onSelect(product, offer.offerToken, true) }
				planCount++
				break
			}
		}
		// Zero rows, for example a null offer list or phases with none of the handled periods and
		// modes, shows the apology instead of the terms link.
		if (planCount == 0) {
			Text("Sorry, no plan is available for subscription.", Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.bodyLarge)
			Space(8.dp)
		} else {
			HorizontalDivider()
			Space(8.dp)
			// The link appears only when at least one plan is listed, and opens the external offer
			// terms in another activity.
			Text("Subscription Offer terms", Modifier.clickable { openOfferTerms(context) }.align(Alignment.CenterHorizontally), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
			Space(8.dp)
		}
	}
}
