/*
 * Shows stock pages in a swipeable pager for the "po_id" extra, opening on the page for the
 * "st_id" extra, and adds or removes a banner ad as AdVisibilityViewModel reports.
 * DetailsViewModel loads the matching stock ids in the background and reloads them when the
 * database reports a change. Its LiveData feeds applyPositions, which passes the ids to the
 * adapter, and the adapter builds one StockPageFragment per id.
 */
package `in`.synoren.myportfolio.ui.stocks

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.viewpager.widget.ViewPager
import prefs.PrefsUtils
import viewmodels.AdVisibilityViewModel
import adviews.BannerAdView
import `in`.synoren.myportfolio.R
import adutils.AdUtils
import base.AsyncLoader
import base.BaseActivity
import data.DatabaseChangeObserver
import data.DatabaseHelper

class StockDetailsActivity : BaseActivity() {

    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: PagerAdapter
    private var adView: BannerAdView? = null
    private var selectedStockId = -1L

    /**
     * Hiding removes and destroys any banner and collapses its container. Showing creates and
     * loads a banner only when none exists, so repeated true values keep the current ad.
     */
    private fun setAdVisible(visible: Boolean) {
        val container = findViewById<FrameLayout>(R.id.adContainerView)

        if (!visible) {
            adView?.let {
                container.removeView(it)
                it.destroy()
                adView = null
            }
            container.visibility = View.GONE
            return
        }

        if (adView == null) {
            adView = BannerAdView(this).apply {
                setAdUnitId(getString(R.string.stocks_banner_ad_unit_id))
                setAdSize(AdUtils.getAdSize(this@StockDetailsActivity))
                container.addView(this)
                container.visibility = View.VISIBLE
                loadAd(AdUtils.createAdRequest())
            }
        }
    }

    /**
     * The first non-empty list moves the pager to the selected stock without animation, and later
     * lists only replace the adapter's ids. Example: ids [3, 7] with selected id 7 gives position
     * 1. If the first list is empty the adapter stays empty, so the next list is still treated as
     * the first.
     */
    private fun applyPositions(ids: LongArray) {
        val adapter = pagerAdapter
        if (adapter.ids.isEmpty()) {
            // Initial created activity
            adapter.ids = ids
            val position = ids.indexOf(selectedStockId)
            if (position != -1) {
                // Position our view pager to the selected stock
                viewPager.setCurrentItem(position, false)
            }
        } else {
            adapter.ids = ids
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val hasTwoPanes = resources.getBoolean(R.bool.has_two_panes)
        // In a two-pane layout the activity finishes and returns before any view or view model is
        // created.
        if (hasTwoPanes) {
            finish()
            return
        }

        setContentView(R.layout.ui_stocks_activity_stock_details)

        // The view model outlives configuration changes, and poId's setter reloads only on a
        // different value, so recreating with the same extra starts no new load.
        val viewModel = ViewModelProvider(this)[DetailsViewModel::class.java].apply {
            poId = intent.getLongExtra("po_id", -1L)
        }
        selectedStockId = intent.getLongExtra("st_id", -1L)
        viewPager = findViewById(R.id.viewPager)
        pagerAdapter = PagerAdapter(supportFragmentManager, viewModel.poId)
        viewPager.adapter = pagerAdapter

        viewModel.positions.observe(this) {
            applyPositions(it)
        }

        ViewModelProvider(this)[AdVisibilityViewModel::class.java].adVisibility.observe(this) {
            setAdVisible(it)
        }
    }

    private class PagerAdapter(fm: FragmentManager, private val poId: Long)
        : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Since getItemPosition always returns POSITION_NONE, this notification makes the pager
         * recreate all pages, so each shows the id now at its position.
         */
        var ids = LongArray(0)
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getCount() = ids.size
        override fun getItemPosition(`object`: Any): Int = POSITION_NONE
        override fun getItem(position: Int): Fragment =
            StockPageFragment().apply { setArgs(poId, ids[position]) }
    }

    class DetailsViewModel(application: Application) : AndroidViewModel(application) {

        val positions = MutableLiveData<LongArray>()
        /**
         * Starts at -1, so assigning -1, the default for a missing extra, triggers no load.
         */
        var poId = -1L
            set(value) {
                if (field != value) {
                    field = value
                    loader.refresh()
                }
            }

        private val observer =
            DatabaseChangeObserver(getApplication()) { loader.refresh() }

        /**
         * These filters are read from preferences once, at view model creation, and each query
         * reuses them.
         */
        private val typeFilter =
            PrefsUtils.stockTypeFilter(PrefsUtils.prefs(application))
        private val statusFilter =
            PrefsUtils.stockStatusFilter(PrefsUtils.prefs(application))
        private val activeOnly =
            PrefsUtils.stockActiveOnly(PrefsUtils.prefs(application))

        private val loader = object : AsyncLoader<LongArray>(application, viewModelScope) {

            // Sizes the array to the cursor's row count and stores each row at the cursor position
            // reached by moveToNext, so the first row goes to index 0. use closes the cursor even
            // if reading throws, and no rows yields an empty array.
            override fun load(context: Context): LongArray {
                DatabaseHelper.getInstance(context).stockDao()
                    .getStockIds(poId, typeFilter, statusFilter, activeOnly).use {
                        val ids = LongArray(it.count)
                        while (it.moveToNext()) {
                            ids[it.position] = it.getLong(0)
                        }
                        return ids
                    }
            }

            override fun deliverResult(result: LongArray) {
                positions.value = result
            }

        }

        override fun onCleared() {
            super.onCleared()
            observer.unregister()
        }

    }

    /**
     * The banner is destroyed before the activity's own teardown, paused before super.onPause, and
     * resumed after super.onResume.
     */
    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    companion object {

        fun createIntent(context: Context, poId: Long, stockId: Long) = Intent(
            context, StockDetailsActivity::class.java
        )
            .putExtra("po_id", poId)
            .putExtra("st_id", stockId)

    }

}
