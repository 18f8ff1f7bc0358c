/*
 * Dispatches a view click by action code to one of several main-screen jobs. These are launching
 * the camera with a file-provider output URI, opening an image viewer, handling the permission
 * grant button, opening settings, opening the app's system details page, or clicking a date
 * picker's toggle. Action 0 runs the activity's permission check, location fetch and file helper
 * in that order. It stores the new file's path in the activity so the photo result callback can
 * find the picture. Action 2 may install a fresh listener with action 4, so the grant button then
 * behaves differently on its next click.
 */
package app.handlers

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.datepicker.MaterialDatePicker
import com.quadetec.photolocationapp.MainActivity
import com.quadetec.photolocationapp.SettingsActivity
import java.io.File
import java.io.IOException

class MainClickListener(
    val owner: Any,
    val action: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val activity = owner as MainActivity

                // checkPermissions runs first, and then the grant state is read again here. If any
                // entry of PERMISSIONS is still not granted, the click ends without touching the
                // camera.
                activity.checkPermissions()
                if (!MainActivity.PERMISSIONS.all {
                        ContextCompat.checkSelfPermission(
                            activity,
                            it
                        ) == PackageManager.PERMISSION_GRANTED
                    }) return

                // The location is requested before the camera opens, so lastLocation, which the
                // photo result callback reads, has a chance to be set before the shot returns.
                activity.fetchLastLocation()

                val packageManager = activity.packageManager
                if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    Toast.makeText(activity, "This device does not have a camera.", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // resolveActivity gives null when no installed app handles image capture; that
                    // case only shows a toast.
                    if (cameraIntent.resolveActivity(packageManager) != null) {
                        var imageFile: File? = null
                        try {
                            imageFile = activity.helper.createImageFile()
                            // photoPath is how the result callback finds the file; it reopens this
                            // path once the camera returns RESULT_OK.
                            activity.photoPath = imageFile.absolutePath
                        } catch (ex: IOException) {
                            Toast.makeText(activity, "Error creating file", Toast.LENGTH_SHORT).show()
                        }
                        // If createImageFile throws, imageFile stays null and nothing is launched;
                        // the toast is the only feedback.
                        imageFile?.let {
                            // The authority is the package name plus .fileprovider. It must match
                            // the provider the app declares, or getUriForFile throws.
                            val photoURI = FileProvider.getUriForFile(
                                activity,
                                activity.packageName + ".fileprovider",
                                it
                            )
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                            // If activityResultLauncher is null, the launch is skipped even though
                            // the file was already created.
                            activity.activityResultLauncher?.launch(cameraIntent)
                            Log.d(activity.logTag, it.absolutePath + "")
                        }
                    } else {
                        Toast.makeText(activity, "No camera app available", Toast.LENGTH_SHORT).show()
                    }
                }

            }

            1 -> {
                val activity = owner as MainActivity
                val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                    type = "image/*"
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                activity.startActivity(viewIntent)
            }

            2 -> {
                val activity = owner as MainActivity
                // While pending is true, the permission request runs again through
                // askPermissions(1). Otherwise the grant button is rewired to action 4, which
                // opens the app's system settings on its next click.
                if (activity.pending) {
                    activity.askPermissions(1)
                } else {
                    val grantButton = activity.findViewById<Button>(IdResources.grant_permissions)
                    grantButton.setOnClickListener(MainClickListener(activity, 4))
                }
            }

            3 -> {
                val context = owner as MainActivity
                val intent = Intent(context, SettingsActivity::class.java)
                context.startActivity(intent)
            }

            4 -> {
                val activity = owner as MainActivity
                // firstResume is cleared before the settings screen opens, as the photo result
                // path also does after saving.
                activity.firstResume = false

                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // The package URI built from this app's own package name targets its details
                    // page.
                    val uri = Uri.fromParts("package", activity.packageName, null)
                    data = uri
                }
                activity.startActivity(intent)
            }

            else -> {
                // Any action code not matched above treats owner as a date picker and clicks the
                // view tagged TOGGLE_BUTTON_TAG. requireView throws if the picker has no view yet.
                val picker = owner as MaterialDatePicker<*>
                picker.requireView().findViewWithTag<View>("TOGGLE_BUTTON_TAG").performClick()
            }
        }
    }
}
