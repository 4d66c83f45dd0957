/*
 * Holds one reading of change, return rate and price with its update time.
 */
package app.stocks

import org.joda.time.DateTime

class PerformanceSnapshot(val change: Double, val returnRate: Double, val price: Double, val updateTime: DateTime)
