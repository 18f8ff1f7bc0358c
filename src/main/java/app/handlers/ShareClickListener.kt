/*
 * Handles a share-related click chosen by action. Action 0 sends a stamped photo file through a
 * chooser using a file-provider URI. Action 1 shares a text message with the app name, details and
 * a store link. Any other action forwards the click to a wrapped listener and then dismisses a
 * Snackbar as if its action button were pressed. owner and payload are cast per action, so a
 * mismatched pair throws.
 */
package app.handlers

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import androidx.core.content.FileProvider
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.quadetec.photolocationapp.MainActivity
import java.io.File

class ShareClickListener(
    val action: Int,
    val owner: Any,
    val payload: Any
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> {
                val mainActivity = owner as MainActivity
                val imageFile = payload as File
                // The chooser starts from the helper's target activity. The URI authority must
                // match the one used when the camera file was created.
                val context = mainActivity.helper.target as Activity

                val imageUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", imageFile)
                Log.d("APP PhotoUtils", "URI: " + imageUri)
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "image/jpeg"
                // EXTRA_STREAM carries the content URI, and the image/jpeg type limits the chooser
                // to apps that accept JPEG images.
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
                context.startActivity(Intent.createChooser(shareIntent, "Share Image"))
            }

            1 -> {
                val mainActivity = owner as MainActivity
                val playStoreLink = payload as String
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                // The message holds the app name, a line of asterisks, the app details, then Play
                // Store Link: followed directly by the link, with no space.
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    mainActivity.getString(StringResources.app_name) + "\n" +
                            "*************\n" +
                            mainActivity.getString(StringResources.app_detail) +
                            "\nPlay Store Link:" + playStoreLink
                )
                mainActivity.startActivity(Intent.createChooser(shareIntent, mainActivity.getString(StringResources.app_name)))
            }

            else -> {
                (payload as View.OnClickListener).onClick(view)
                // The wrapped listener runs first. dispatchDismiss is then reached through
                // reflection with isAccessible set, and called with DISMISS_EVENT_ACTION so that
                // Snackbar callbacks are told the dismissal came from the action.
                BaseTransientBottomBar::class.java.getDeclaredMethod("dispatchDismiss", Int::class.java)
                    .apply { isAccessible = true }
                    .invoke(owner as Snackbar, BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION)
            }
        }
    }
}
