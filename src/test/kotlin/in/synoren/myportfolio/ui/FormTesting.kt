package `in`.synoren.myportfolio.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceFragmentCompat
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Runs the main Looper until cond holds (forms save through the database's worker), 30 s at most. */
fun awaitMain(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met" }
        // Frames and animations (a Snackbar coming in) wait on the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

/** Runs a task off the main thread while this (main) thread runs what it posts to the main looper. */
@OptIn(DelicateCoroutinesApi::class)
fun <T> runOffMain(task: suspend () -> T): T {
    val job = GlobalScope.async(Dispatchers.IO) { task() }
    while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idle()
    return runBlocking { job.await() }
}

/**
 * Waits until a node whose text is text (or, with substring, holds it) shows, or with shown = false
 * until none does; a timeout fails with the screen's semantics tree.
 */
fun ComposeTestRule.waitForText(text: String, shown: Boolean = true, substring: Boolean = false, timeoutMillis: Long = 30_000) = try {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() == shown }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("'$text' shown=$shown\n" + onRoot().printToString(100), e)
}

/** Whether a shown view of the activity (a Snackbar's text, say) reads text. */
fun Activity.shows(text: String): Boolean {
    fun View.has(): Boolean = (this is TextView && this.text.toString() == text && isShown) ||
            (this is ViewGroup && (0 until childCount).any { getChildAt(it).has() })
    return window.decorView.has()
}

/**
 * Registers the plain ComponentActivity that createComposeRule starts (the app's manifest lists
 * only its own activities); give it a lower rule order than the compose rule.
 */
class ComponentActivityRule : org.junit.rules.ExternalResource() {
    override fun before() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(
            android.content.ComponentName(app, androidx.activity.ComponentActivity::class.java))
    }
}

/** A settings screen's preference fragment (Settings, Google Drive), where preferences are found by key. */
fun FragmentActivity.preferences(): PreferenceFragmentCompat =
    supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
