/*
 * Starts StandIns once, launches MainActivity through the Compose rule, prints every text on the
 * first screen, then saves an image of the window. The texts come from walking the unmerged
 * semantics tree depth-first, parents before children. The image is copied from the window with
 * PixelCopy into a bitmap the size of the decor view and written as a PNG. Native graphics mode is
 * what lets that copy produce real pixels.
 */
package start

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.bellalia.myrecipes.MainActivity
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StandIns
import java.io.File

/**
 * The README's start: the stand-ins of stubs/ on 127.0.0.1, then MainActivity launched under
 * Robolectric as a user opens the app; prints the texts of the first screen and writes
 * target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    companion object {
        /**
         * Static and run once before any test, so the services are listening before the rule
         * launches MainActivity.
         */
        @BeforeClass @JvmStatic fun startStandIns() { StandIns.start() }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        // The unmerged tree keeps each text on its own node instead of merged into its parent's.
        rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            val texts = mutableListOf<String>()
            // Recurses so that a node's texts come before those of its children.
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::walk)
            }
            walk(root)
            println("First screen:\n" + texts.joinToString("\n") { "  $it" })
        }
        val window = rule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // The copy finishes on the main looper; the empty callback ignores its result.
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        // Idling the main looper runs the pending copy, so the bitmap holds pixels before it is
        // compressed.
        shadowOf(Looper.getMainLooper()).idle()
        // Creates target/screenshots when it is missing; the path is relative to the working
        // directory.
        File("target/screenshots/main.png").apply { parentFile!!.mkdirs() }
            .outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshots/main.png")
    }
}
