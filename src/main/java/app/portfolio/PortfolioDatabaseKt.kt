/*
 * Resolves the shared PortfolioDatabase, creating it with autoBackup false if none exists.
 */
package app.portfolio

import android.content.Context

fun Context.getDatabase(): PortfolioDatabase = PortfolioDatabase.getOrCreate(this)
