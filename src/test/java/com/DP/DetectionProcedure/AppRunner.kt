package com.DP.DetectionProcedure

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Not a test: README's start command. It launches MainActivity under Robolectric, the app's host
 * on these machines, and runs the steps given in -Dsteps, separated by ';':
 *   click:TEXT              clicks the first thing showing TEXT (or described by it)
 *   grant / deny            answers the system's location permission request
 *   fix:LAT,LON,SPEED,ALT   a GPS fix (speed in m/s) through ShadowLocationManager, the device's GPS here
 *   wait:SECONDS            lets that many seconds pass on the app's clock
 * Before the steps and after each one it prints the texts on screen and the latest toast, and
 * writes the screen, an open dialog included, to target/screen-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppRunner {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var activity: MainActivity

    @Test fun run() {
        activity = launchMain()
        FakeGps.enable()
        show(0, "launch")
        System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { index, step ->
                val argument = step.substringAfter(":", "")
                when (step.substringBefore(":")) {
                    "click" -> rule.onAllNodes(hasText(argument) or hasContentDescription(argument))[0].performClick()
                    "grant", "deny" -> activity.answerPermission(step == "grant")
                    "fix" -> {
                        val (latitude, longitude, speed, altitude) = argument.split(",").map { it.trim().toDouble() }
                        val data = activity.speedViewModel().speedData
                        val before = data.value
                        FakeGps.fix(latitude, longitude, speed.toFloat(), altitude) { data.value != before }
                    }
                    "wait" -> repeat((argument.toDouble() * 10).toInt()) {
                        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                        Thread.sleep(10)
                    }
                    else -> error("unknown step: $step")
                }
                show(index + 1, step)
            }
    }

    private fun show(index: Int, step: String) {
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.drawColor(0x66000000)
            canvas.translate((decor.width - dialog.width) / 2f, (decor.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val file = File("target/screen-$index.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== step $index: $step${if (activity.isFinishing) " (the activity has finished)" else ""}")
        println("screen: ${texts.joinToString(" | ")}")
        println("latest toast: ${ShadowToast.getTextOfLatestToast() ?: "-"}")
        println("picture: ${file.absolutePath}")
    }
}
