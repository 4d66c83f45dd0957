package `in`.synoren.myportfolio

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import `in`.synoren.myportfolio.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendServer
import java.io.File
import java.nio.file.Paths

/**
 * The start (README "Start"): runs the Application and the launcher activity under Robolectric the
 * way Android does, against the backend stand-in (or the one -Dmyportfolio.backend.url names), waits
 * for the start-up sync, prints the screen's text and saves target/start.png. -Dstart.uri=<deep link>
 * opens that link through the activity's intent instead of the launcher intent.
 * Not a test of its own: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = if (System.getProperty("myportfolio.backend.url") == null) {
            BackendServer(0, Paths.get("stubs/backend")).also { System.setProperty("myportfolio.backend.url", it.url()) }
        } else null
        val uri = System.getProperty("start.uri").orEmpty()
        val intent = if (uri.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        var text = screenText(activity.window.decorView)
        val until = System.currentTimeMillis() + 60_000
        while ((text.isEmpty() || "Syncing" in text) && System.currentTimeMillis() < until) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            text = screenText(activity.window.decorView)
        }
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        println(screenText(activity.window.decorView).joinToString("\n"))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: $png")
        server?.close()
    }

    /** The text, editable text and content descriptions of the screen's semantics tree, in order. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun screenText(view: View): List<String> = when (view) {
        is ViewRootForTest -> view.run { measureAndLayoutForTest(); texts(semanticsOwner.rootSemanticsNode) }
        is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> = with(node.config) {
        (getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(getOrNull(SemanticsProperties.EditableText)))
            .map { it.text } + getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.filter { it.isNotBlank() } + node.children.flatMap { texts(it) }
}
