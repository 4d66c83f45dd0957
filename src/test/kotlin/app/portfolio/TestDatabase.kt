package app.portfolio

import androidx.test.core.app.ApplicationProvider
import android.content.Context

/** The app's database singleton, opened anew for each test's fresh application. */
fun freshDatabase(): PortfolioDatabase {
    PortfolioDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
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

/** Drops the shared instance, so the app under test opens its own database (a new test's files). */
fun forgetDatabase() = PortfolioDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
