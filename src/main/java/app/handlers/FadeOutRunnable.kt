/*
 * Runs posted work whose meaning depends on mode. Mode 0 plays one fade-out animation on a pair of
 * views and removes both from the layout. Any other mode calls a callable that yields a task and
 * forwards that task's outcome into a completion source once it finishes on the given executor.
 * The three untyped fields are cast inside each branch, so the caller must pass objects that match
 * the mode.
 */
package app.handlers

import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.quadetec.photolocationapp.MainActivity
import java.util.concurrent.Callable
import java.util.concurrent.Executor

/**
 * Mode 0 hides the tick and save text. Other modes need the three fields to be a Callable, an
 * Executor and a TaskCompletionSource, or the casts throw.
 */
class FadeOutRunnable(
    val context: Any,
    val imageView: Any,
    val textView: Any,
    val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                val activity = context as MainActivity
                val fadeOut = AnimationUtils.loadAnimation(activity, AnimResources.fade_out)

                val imageView = this.imageView as ImageView
                imageView.startAnimation(fadeOut)
                imageView.visibility = View.GONE
                val textView = this.textView as TextView
                // The same animation object drives both views, so the tick and the text fade
                // together.
                textView.startAnimation(fadeOut)
                textView.visibility = View.GONE
            }

            else -> {
                // The completion source gets either the task's result or its exception. A throw
                // from call() itself is caught below and sets the exception as well.
                val tcs = textView as TaskCompletionSource<Any?>
                try {
                    (context as Callable<Task<Any?>>).call().continueWith(imageView as Executor) { task ->
                        if (task.isSuccessful) tcs.setResult(task.result) else tcs.setException(task.exception!!)
                        // The continuation's return value is not used; null only fills the
                        // required result.
                        null
                    }
                } catch (e: Exception) {
                    tcs.setException(e)
                }
            }
        }
    }
}
