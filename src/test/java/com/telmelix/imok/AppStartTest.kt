/*
 * Robolectric starts MainActivity on a 360×780 dp xhdpi screen and checks that the two welcome
 * buttons are present. It then lists every text in the semantics tree and draws the window into a
 * bitmap. Native graphics mode makes that drawing produce real pixels for the saved image.
 */
package com.telmelix.imok

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start command runs this: it starts MainActivity, prints the first screen and saves a PNG of it. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstRunShowsTheWelcome() {
        compose.onNodeWithText("Send Loved One Link to Install").assertExists()
        compose.onNodeWithText("Link Up with Loved One").assertExists()
        // Walks the unmerged tree one level at a time; generateSequence stops at the first level
        // with no children, and nodes without a Text property add nothing.
        val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }
                .flatten().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }.toList()
        }
        println("First screen:\n" + texts.joinToString("\n") { "  $it" })
        val view = compose.activity.window.decorView
        // At xhdpi, 2 px per dp, the configured screen is 720×1560 px.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Resolved against the working directory; the target folder must already exist, or
        // outputStream throws. The quality of 100 is ignored for lossless PNG.
        val png = File("target/first-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
    }
}
