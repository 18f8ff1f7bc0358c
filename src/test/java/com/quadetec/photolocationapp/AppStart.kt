/*
 * Builds MainActivity at launch on a 360×800 dp screen and prints every visible text of the screen
 * and of any showing dialog. It then renders both into one bitmap, saved as a PNG. Native graphics
 * mode makes the drawing real pixels. The analytics lines are read from the FA log tag once
 * Device.logged has waited for the worker thread.
 */
package com.quadetec.photolocationapp

import android.graphics.*
import android.view.*
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.File

/**
 * The start command (README): plays the Android host's part at launch, prints what the screen shows,
 * saves a screenshot to target/screenshot.png and prints the app's analytics events as FA logs them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class AppStart {
    @Test
    fun start() {
        // The host setup comes before the activity is built, so Firebase, permissions and the
        // measurement service exist at launch.
        Device.host()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        println("== Main screen")
        printTexts(screen)
        val dialog = ShadowDialog.getLatestDialog()
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        // A dialog has its own window, so it is drawn separately, centred over the main screen, as
        // a phone shows it.
        if (dialog != null && dialog.isShowing) {
            val dialogView = dialog.window!!.decorView
            println("== Dialog")
            printTexts(dialogView)
            canvas.translate((screen.width - dialogView.width) / 2f, (screen.height - dialogView.height) / 2f)
            dialogView.draw(canvas)
        }
        // The path is relative to the working directory of the test run.
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: " + file.absolutePath)
        // The activity's local class name is the event name waited for, which gives the FA worker
        // time to log before the log is read.
        Device.logged(activity.localClassName)
        println("== Analytics")
        ShadowLog.getLogsForTag("FA").map { it.msg }.filter { it.startsWith("Logging event: origin=app") }.forEach(::println)
    }

    private fun printTexts(view: View) {
        // Invisible views and their whole subtrees are skipped, so only what a user could see is
        // printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
