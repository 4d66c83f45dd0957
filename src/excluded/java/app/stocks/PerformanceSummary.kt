/*
 * Pairs two optional performance snapshots as a ReturnsSummary.
 */
package app.stocks

import app.ui.common.ReturnsSummary

class PerformanceSummary(val first: PerformanceSnapshot?, val second: PerformanceSnapshot?): ReturnsSummary
