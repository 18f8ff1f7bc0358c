/*
 * Handles a press on the location prompt dialog. It dismisses the dialog, then either sends the
 * user to the system location settings when GPS is off, or requests whichever of
 * MainActivity.PERMISSIONS are still missing. After the request it checks the rationale flag of
 * each missing permission. If any permission has no rationale to show, it marks the activity
 * pending and points the grant_permissions button at a MainClickListener with code 4; otherwise it
 * shows the error layout. When GPS is on and every permission is already granted, nothing further
 * happens.
 */
package app.handlers

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.Button

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.quadetec.photolocationapp.MainActivity
import com.quadetec.photolocationapp.R

import java.util.ArrayList

class LocationPermissionClickListener(
    val activity: MainActivity,
    val requestCode: Int
) : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface?,
        which: Int
    ) {
        // dialog must be non-null here, or the !! throws before anything else runs.
        dialog!!.dismiss()
        // Only the GPS provider is checked, so having another location provider enabled still
        // opens the settings screen.
        if (!activity.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            activity.startActivity(intent)

        } else {
            // Collects only the permissions not yet granted, so an already granted one is never
            // requested again.
            val listPermissionsNeeded: MutableList<String> = ArrayList()
            for (perm in MainActivity.PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(perm)
                }
            }

            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(
                    activity,
                    listPermissionsNeeded.toTypedArray<String>(),
                    requestCode
                )
                var pending = false
                if (!listPermissionsNeeded.isEmpty()) {
                    for (perm in listPermissionsNeeded) {
                        // The first permission with no rationale to show is enough to set pending,
                        // and the remaining ones are not checked.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                            pending = true
                            break
                        }
                    }
                }
                if (pending) {
                    activity.pending = true
                    activity.findViewById<Button>(R.id.grant_permissions)
                        .setOnClickListener(MainClickListener(activity, 4))
                } else {
                    activity.errorLayout.setVisibility(View.VISIBLE)
                }
            }
        }
    }
}
