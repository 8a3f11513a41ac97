package com.lanlavo.fastai

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the start command of the README (the default test run leaves it out). It starts
 * the stand-ins, launches MainActivity with the settings pointing at them, waits for the home
 * screen, draws it to target/screens/home.png and prints the texts on screen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val standIns = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    @Test
    fun start() {
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Справки")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/screens/home.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen drawn to ${png.absolutePath} (${bitmap.width}x${bitmap.height}); texts on screen:")
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }
}
