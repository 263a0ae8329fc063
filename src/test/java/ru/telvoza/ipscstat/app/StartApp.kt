/*
 * Launches MainActivity under Robolectric on a fixed screen, replays the app.steps actions, prints
 * what each step leaves started and shown, and renders the last window to a PNG.
 */
package ru.telvoza.ipscstat.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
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
        // Blank entries are dropped, so "A;;B" is two steps. "camera" is checked before '=', and
        // the split is at the first '=', so "Name=a=b" types "a=b" into "Name" and no step holding
        // '=' can ever be a tap.
        System.getProperty("app.steps").orEmpty().split(';').filter(String::isNotBlank).forEach { step ->
            when {
                step == "camera" -> app.answerCamera()
                '=' in step -> app.type(step.substringBefore('='), step.substringAfter('='))
                else -> app.tap(step)
            }
            show(step)
        }
        val view = app.activity.window.decorView
        // Real pixels come from the NATIVE graphics mode, and the bitmap takes the decor view's
        // laid-out size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }

    private fun show(step: String) {
        app.settle()
        println("== $step")
        // nextStartedActivity removes each intent from the shadow's queue and null ends the
        // sequence, so every start is printed once, under the step that caused it.
        generateSequence { shadowOf(app.activity).nextStartedActivity }.forEach { println("-> started $it ${it.extras}") }
        printTexts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    /**
     * Walks the tree depth first and prints, per node, its edited text in brackets, then its
     * texts, then its descriptions in parentheses.
     */
    private fun printTexts(node: SemanticsNode) {
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        ).forEach(::println)
        node.children.forEach(::printTexts)
    }
}
