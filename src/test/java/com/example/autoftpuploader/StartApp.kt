/*
 * Starts the app as a fresh install under Robolectric (README "Start"): prints the screen's texts
 * and writes a PNG of the window to target/screen.png. Not one of the tests (surefire skips the name).
 */
package com.example.autoftpuploader

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // A device has a primary storage volume; Robolectric starts with none, and the screen reads it.
        ShadowEnvironment.addExternalDir("sdcard")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = true).forEach(::printTexts)
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/screen.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("wrote ${file.absolutePath}")
            }
            assertTrue(compose.onAllNodesWithText("FTP 자동 업로드").fetchSemanticsNodes().isNotEmpty())
        }
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        val field = node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("= \"$it\"") }
        if (texts.isNotEmpty() || field != null) println((texts + field.orEmpty()).joinToString(" "))
        node.children.forEach(::printTexts)
    }
}
