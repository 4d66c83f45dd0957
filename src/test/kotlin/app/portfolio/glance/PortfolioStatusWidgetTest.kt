/*
 * Drives the two home-screen widgets under Robolectric the way a launcher would. Each test
 * registers a provider, binds a widget id and stores which profile that id shows. It then renders
 * the widget, either through its Glance update or through the update broadcast, and reads the
 * texts of the resulting views. A fresh database's first profile gets one fund and one stock
 * before every test. Rendering is asynchronous, so every check polls, advancing the main looper
 * until the expected text appears.
 */
package app.portfolio.glance

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import app.finance.ProfileActionRequest
import app.finance.getRepository
import app.format.setLaEnabled
import app.format.today
import app.license.PrefsStore
import app.portfolio.SchemesTable
import app.portfolio.StockDao
import app.portfolio.freshDatabase
import app.portfolio.longs
import app.portfolio.strings
import `in`.synoren.myportfolio.service.freshWorkManager
import `in`.synoren.myportfolio.ui.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The two home-screen widgets as a host runs them: placed, configured, updated through their
 * receivers, tapped.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class PortfolioStatusWidgetTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = freshDatabase()

    /**
     * Property initializers and init blocks run in declaration order. The database is therefore
     * fresh before WorkManager is reset, and both happen before the widget shadow and uuid below
     * are read.
     */
    init {
        freshWorkManager(context)   // Glance runs each widget's session as work
    }

    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * The uuid of the lowest-positioned profile, which hold() fills and every widget in these
     * tests points at.
     */
    private val uuid = db.strings("SELECT po_uuid FROM portfolios ORDER BY po_position").first()

    /**
     * The rule is empty because each test launches its activity through ActivityScenario rather
     * than through the rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /** The first profile holds a fund (100 units, NAV 10.5 → 11) and a stock (10 shares, 140 → 150). */
    @Before
    fun holdings() {
        runBlocking { hold() }
    }

    private suspend fun hold() {
        val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
        val sc = SchemesTable.insert(db.database, 1, "Fund", "119551")
        // The fund holds 100 units at 11 (1100, previously 1050) and the stock 10 shares at 150
        // (1500, previously 1400). That totals 2600, up 150 on 2450, or 6.12 %. The stocks alone
        // are up 100 on 1400, or 7.14 %.
        db.database.execSQL("UPDATE schemes SET sc_nav = 11, sc_nav_prev = 10.5, sc_nav_date = ?", arrayOf(today().toString()))
        val st = StockDao.getIdBySymbol(db.database, "RELIANCE", add = true)
        db.database.execSQL("UPDATE stocks SET st_price = 150, st_price_prev = 140, st_price_date = ?", arrayOf(today().toString()))
        db.mutualFunds.addInvestment(po, sc, today().minusYears(1), 1000.0, 0.0, 10.0, 100.0)
        db.stocks.addPurchase(po, st, today().minusYears(1).toString(), 1000.0, 0.0, 100.0, 10.0)
    }

    /** Puts a widget of [receiver] on the home screen, as the host does before configuring it. */
    private fun place(receiver: Class<*>): Int {
        // The provider info names the receiver and is installed before the id is bound, which ties
        // the new widget id to that receiver.
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, receiver) }
        widgets.addInstalledProvider(info)
        widgets.addBoundWidget(++lastId, info)
        return lastId
    }

    companion object {
        /** Glance keeps a widget's session process-wide, so each test places widgets of new ids. */
        private var lastId = 0
    }

    /** Waits for the widget [id] to show [text]. */
    private fun shown(id: Int, text: String): View {
        // Polls for up to 20 seconds of wall time. Each pass runs 50 ms of main-looper time and
        // then sleeps 50 ms so work on other threads can progress. On timeout, check throws with
        // the texts last shown.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val view = widgets.getViewFor(id)
            if (view != null && text in texts(view)) return view
            check(System.currentTimeMillis() < end) { "widget shows ${view?.let(::texts)}" }
            Thread.sleep(50)
        }
    }

    /** The update a receiver runs for each of its widgets. */
    private fun update(widget: GlanceAppWidget, id: Int, text: String): View {
        // Resolves the GlanceId for the app-widget id and calls update directly, without going
        // through the receiver.
        runBlocking { widget.update(context, GlanceAppWidgetManager(context).getGlanceIdBy(id)) }
        return shown(id, text)
    }

    /** The host's update broadcast (Robolectric hands it to every receiver whose filter matches). */
    private fun broadcastUpdate(receiver: Class<*>, id: Int, text: String): View {
        // An explicit intent to one receiver, carrying the single id in the ids extra the host
        // uses.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(context, receiver))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return shown(id, text)
    }

    /**
     * Collects texts depth first in child order. Views that are neither a TextView nor a ViewGroup
     * add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first view with a click listener in depth-first order, checking the root itself
     * first. Returns null when no view has one.
     */
    private fun clickable(view: View): View? = if (view.hasOnClickListeners()) view
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { clickable(g.getChildAt(it)) } }

    @Test
    fun configuringStoresTheChosenProfileAndSetsTheResult() {
        val id = place(StockPortfolioStatusWidgetReceiver::class.java)
        val scenario = ActivityScenario.launchActivityForResult<PortfolioStatusWidgetConfigActivity>(
            Intent(context, PortfolioStatusWidgetConfigActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // Waits for the profile list to show Primary, then picks it.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Primary")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Primary").performClick()
        // The activity finishing marks that the choice was made. onActivity reads isFinishing on
        // the main thread.
        rule.waitUntil(10_000) { var finishing = false; scenario.onActivity { finishing = it.isFinishing }; finishing }
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // The repository now maps the widget id to the chosen profile's uuid.
        assertEquals(uuid, runBlocking { getRepository(context).nameForInvestment(id).first() })
    }

    @Test
    fun portfolioWidgetShowsTheProfilesValueAndDayChangeAndOpensTheProfile() {
        // Turned off so the widget renders its figures rather than the subscription message the
        // last test expects.
        PrefsStore(context).setLaEnabled(false)
        val id = place(PortfolioStatusWidgetReceiver::class.java)
        // Stores which profile this widget id shows before the first update runs.
        getRepository(context).save(ProfileActionRequest(id, 2, uuid))
        val view = update(PortfolioStatusWidget(), id, "2,600")
        // The texts come in order: the value 2,600 with digit grouping, the day change as a
        // percentage and an amount, then the profile name.
        assertEquals(listOf("2,600", "▲ 6.12%   150", "Primary"), texts(view))

        // Tapping the first clickable view starts MainActivity with the profile's uuid as a query
        // parameter of the intent data.
        clickable(view)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(uuid, started.data?.getQueryParameter("uuid"))
    }

    @Test
    fun stockWidgetShowsTheProfilesStocks() {
        PrefsStore(context).setLaEnabled(false)
        val id = place(StockPortfolioStatusWidgetReceiver::class.java)
        getRepository(context).save(ProfileActionRequest(id, 3, uuid))
        val view = update(StockPortfolioStatusWidget(), id, "₹1,500")
        // The stock widget counts only the 10 shares: 1500 now, up 100 on 1400, with the profile
        // name prefixed by Stocks.
        assertEquals(listOf("₹1,500", "▲ 7.14%   ₹100", "Stocks - Primary"), texts(view))
    }

    @Test
    fun bothWidgetsAskForASubscriptionWhileAccessIsLimited() {
        // setLaEnabled(false) is not called here. Each receiver, reached through the update
        // broadcast, renders only the subscription message.
        for (receiver in listOf(PortfolioStatusWidgetReceiver::class.java, StockPortfolioStatusWidgetReceiver::class.java)) {
            val id = place(receiver)
            getRepository(context).save(ProfileActionRequest(id, 2, uuid))
            assertEquals(listOf("This widget requires a subscription."), texts(broadcastUpdate(receiver, id, "This widget requires a subscription.")))
        }
    }
}
