package app.portfolio

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

/** The app's database singleton, opened anew for each test's fresh application. */
fun freshDatabase(): PortfolioDatabase {
    forgetDatabase()
    return PortfolioDatabase.getOrCreate(ApplicationProvider.getApplicationContext<Context>())
}

fun PortfolioDatabase.longs(sql: String, vararg args: Any): List<Long> =
    database.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c ->
        generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList()
    }

fun PortfolioDatabase.doubles(sql: String, vararg args: Any): List<Double> =
    database.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c ->
        generateSequence { if (c.moveToNext()) c.getDouble(0) else null }.toList()
    }

fun PortfolioDatabase.strings(sql: String, vararg args: Any): List<String> =
    database.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }

/** Waits for the database's background writes under way (updateIrr and its change notice). */
fun awaitDatabaseWork() = runBlocking { PortfolioDatabase.scope.coroutineContext[Job]?.children?.forEach { it.join() } }

/**
 * Waits for the writes a previous test left running in the background, then drops the shared
 * instance, so the app under test opens its own database (a new test's files).
 */
fun forgetDatabase() {
    awaitDatabaseWork()
    PortfolioDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
