package `in`.synoren.myportfolio.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
