/*
 * Checks three handler classes against real library objects by driving each one once and asserting
 * what the library then reports. FadeOutRunnable turns a callable's task into the outcome of a
 * TaskCompletionSource. ShareClickListener passes a click on to a wrapped listener and then
 * dismisses a Snackbar. MainClickListener switches a MaterialDatePicker's input mode.
 */
package app.handlers

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.material.R
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.snackbar.Snackbar
import java.io.IOException
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryHandlersTest {
    /**
     * The Material theme is set on the activity before setup, so it is already in place when the
     * content view and the Material widgets are created.
     */
    private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(R.style.Theme_MaterialComponents_Light) }.setup().get()

    @Test fun fadeOutOtherModesCompleteSourceOnExecutor() {
        var runs = 0
        // Counts every use of the executor. The final assertion expects 2 for three outcomes, so
        // the callable that throws must complete the source without going through the executor.
        val executor = Executor { runs++; it.run() }
        // Each call builds a fresh source, runs the runnable once, and returns the source's task
        // so its result or exception can be read.
        val outcome = { callable: Callable<Task<Any?>> ->
            TaskCompletionSource<Any?>().also { FadeOutRunnable(callable, executor, it, 1).run() }.task
        }
        assertEquals("ok", outcome { Tasks.forResult("ok") }.result)
        val failure = IllegalStateException("no")
        assertSame(failure, outcome { Tasks.forException(failure) }.exception)
        val thrown = IOException("io")
        assertSame(thrown, outcome { throw thrown }.exception)
        assertEquals(2, runs)
    }

    @Test fun shareOtherActionsClickThenDismissSnackbar() {
        val content = activity().findViewById<View>(android.R.id.content)
        val snackbar = Snackbar.make(content, "msg", Snackbar.LENGTH_INDEFINITE)
        val seen = mutableListOf<Any>()
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(bar: Snackbar?, event: Int) { seen += event }
        })
        snackbar.show()
        // Two seconds of main-looper time lets the show run its course before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Both events land in one list. Its expected order, the clicked view first and then
        // DISMISS_EVENT_ACTION, shows that the wrapped listener runs before the dismissal.
        ShareClickListener(2, snackbar, View.OnClickListener { seen += it }).onClick(content)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(content, Snackbar.Callback.DISMISS_EVENT_ACTION), seen)
    }

    @Test fun mainOtherActionsToggleDatePickerInput() {
        val picker = MaterialDatePicker.Builder.datePicker().build()
        picker.show(activity().supportFragmentManager, "picker")
        shadowOf(Looper.getMainLooper()).idle()
        // The picker starts in calendar mode, so the single click below must be what moves it to
        // text mode.
        assertEquals(MaterialDatePicker.INPUT_MODE_CALENDAR, picker.inputMode)
        MainClickListener(picker, 5).onClick(picker.requireView())
        assertEquals(MaterialDatePicker.INPUT_MODE_TEXT, picker.inputMode)
    }
}
