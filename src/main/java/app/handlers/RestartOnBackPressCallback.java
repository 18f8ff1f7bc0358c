/*
 * Handles back presses for the main activity. If firstResume is false, it finishes the activity
 * and restarts it with the same intent. Otherwise it logs under the activity's logTag and only
 * finishes.
 */
package app.handlers;

import android.content.Intent;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;

import com.quadetec.photolocationapp.MainActivity;

public final class RestartOnBackPressCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public RestartOnBackPressCallback(MainActivity activity) {
        // Passing true makes the callback enabled from the start, so it intercepts back presses
        // once it is registered.
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        if (!this.activity.firstResume) {
            // The intent is read before finish, so the new start uses the same Intent object the
            // activity was launched with.
            var intent = this.activity.getIntent();
            this.activity.finish();
            this.activity.startActivity(intent);
        } else {
            Log.d(this.activity.logTag, "Same drawables");
            this.activity.finish();
        }
    }
}
