package ru.telvoza.ipscstat.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its launcher would, under Robolectric (this app's host here); not a test.
 * Run with `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 *
 * -Dapp.steps="A;B=text;camera" walks it like a user: a step taps the view with that text or
 * description, "label=text" types into the field with that label, and "camera" answers the last
 * camera request with a file, as the device's camera app would. After each step the screen's texts
 * and the activities it started are printed; the last screen is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        show("start")
        System.getProperty("app.steps").orEmpty().split(';').filter(String::isNotBlank).forEach { step ->
            when {
                step == "camera" -> answerCamera()
                '=' in step -> app.onAllNodes(hasSetTextAction() and hasText(step.substringBefore('=')))
                    .onFirst().performTextReplacement(step.substringAfter('='))
                else -> app.onAllNodes(hasText(step) or hasContentDescription(step)).onFirst().apply {
                    runCatching { performScrollTo() }
                }.performClick()
            }
            show(step)
        }
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }

    private fun answerCamera() {
        val request = shadowOf(app.activity).nextStartedActivityForResult
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.activity.contentResolver.openOutputStream(output)!!.use { it.write(ByteArray(1024)) }
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
    }

    private fun show(step: String) {
        settle(app)
        println("== $step")
        generateSequence { shadowOf(app.activity).nextStartedActivity }.forEach { println("-> started $it ${it.extras}") }
        printTexts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun printTexts(node: SemanticsNode) {
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        ).forEach(::println)
        node.children.forEach(::printTexts)
    }
}
