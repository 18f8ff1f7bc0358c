/*
 * Tests the camera flow of MainActivity from the button press to the stamped result. capture plays
 * the camera app: it reads the output path the activity prepared, writes a plain 1000×800 JPEG
 * there and returns a result. The activity then writes an "output_" copy with a text stamp,
 * records it in MediaStore, shows it and shares it. count measures the stamp's colour over a fixed
 * pixel band, so tests can check that the stamp exists and follows the colour setting. Sharing,
 * the gallery button and a capture without a GPS fix are covered too.
 */
package com.quadetec.photolocationapp

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.preference.PreferenceManager
import app.handlers.IdResources
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoJobsTest {
    /**
     * Prefix of the FileProvider content URIs the activity hands out for files in its pictures
     * folder.
     */
    private val authority = "content://com.quadetec.photolocationapp.fileprovider/pictures/"

    /**
     * Camera launch needs both the camera feature and an installed app that resolves
     * ACTION_IMAGE_CAPTURE.
     */
    private fun cameraApp(activity: MainActivity) {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        Device.handles(Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.camera")
    }

    /** Presses the camera button and, as the camera app, writes a plain grey-green JPEG to the given uri's file. */
    private fun capture(activity: MainActivity, result: Int = Activity.RESULT_OK): File {
        activity.takePhotoButton.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // photoPath is set by the button press, before the camera result comes in.
        val photo = File(activity.photoPath!!)
        Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(60, 120, 60)) }
            .compress(Bitmap.CompressFormat.JPEG, 95, photo.outputStream())
        // Returning the result starts the activity's stamping of the photo.
        shadowOf(activity).receiveResult(request, result, Intent())
        // The stamped copy sits beside the original with an "output_" prefix. It exists only if
        // stamping ran.
        return File(photo.parent, "output_" + photo.name)
    }

    /** Pixels of the stamped text band that match a colour test. */
    private fun count(file: File, test: (Int) -> Boolean): Int {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        var n = 0
        // The band covers rows 660 to 779 and columns 40 to 699, which is 79,200 pixels near the
        // bottom of the 1000×800 photo.
        for (y in 660 until 780) for (x in 40 until 700) if (test(bitmap.getPixel(x, y))) n++
        return n
    }

    /**
     * The base colour rgb(60,120,60) passes neither test: white needs all channels above 200, and
     * blue needs blue above 200. Only stamp pixels are counted.
     */
    private val white = { c: Int -> Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200 }
    private val blue = { c: Int -> Color.blue(c) > 200 && Color.red(c) < 110 }

    @Test
    fun takePhotoLaunchesTheCameraAppWithAFileProviderUri() {
        val activity = Device.start()
        activity.takePhotoButton.performClick()
        // With no camera feature, the press gives a toast. With the feature but no capture app, it
        // gives a different toast.
        assertEquals("This device does not have a camera.", ShadowToast.getTextOfLatestToast())
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        activity.takePhotoButton.performClick()
        assertEquals("No camera app available", ShadowToast.getTextOfLatestToast())

        cameraApp(activity)
        activity.takePhotoButton.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        val photo = File(activity.photoPath!!)
        // The press creates an empty JPEG_-prefixed .jpg file in the app's external
        // Pictures/GalreVex/ folder and passes its FileProvider URI as EXTRA_OUTPUT.
        assertTrue(photo.exists() && photo.name.startsWith("JPEG_") && photo.name.endsWith(".jpg"))
        assertEquals(activity.getExternalFilesDir("Pictures/GalreVex/"), photo.parentFile)
        assertEquals(Uri.parse(authority + photo.name), request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java))

        // A cancelled capture changes nothing.
        val inserts = shadowOf(activity.contentResolver).insertStatements.size
        // A cancelled result writes no output file, adds no MediaStore insert, leaves firstResume
        // true and keeps the tick hidden.
        assertFalse(capture(activity, Activity.RESULT_CANCELED).exists())
        assertEquals(inserts, shadowOf(activity.contentResolver).insertStatements.size)
        assertTrue(activity.firstResume)
        assertEquals(View.GONE, activity.findViewById<View>(IdResources.tickImageView).visibility)
    }

    @Test
    fun photoResultStampsSavesShowsAndSharesThePhoto() {
        val activity = Device.start()
        cameraApp(activity)
        val stamped = capture(activity)
        assertTrue(stamped.exists())
        // The default stamp is white: more than 500 white pixels in the band and no blue ones.
        assertTrue(count(stamped, white) > 500)
        assertEquals(0, count(stamped, blue))

        val insert = shadowOf(activity.contentResolver).insertStatements.last()
        // The stamped file is recorded in external images under its own name, in
        // Pictures/GalreVex/.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals(stamped.name, insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("Pictures/GalreVex/", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        val shown = (activity.backgroundImage.drawable as BitmapDrawable).bitmap
        // The background shows exactly the stamped file's pixels.
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(stamped.absolutePath)))
        assertFalse(activity.firstResume)

        val tick = activity.findViewById<View>(IdResources.tickImageView)
        val saved = activity.findViewById<View>(IdResources.save_tv)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(tick.visibility, saved.visibility))
        // The tick and the saved label show after the result and hide after one second of
        // main-looper time.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(listOf(View.GONE, View.GONE), listOf(tick.visibility, saved.visibility))

        // After a photo, share sends the stamped JPEG through its FileProvider URI inside a
        // chooser.
        activity.findViewById<View>(IdResources.shareBtn).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/jpeg", send.type)
        assertEquals(Uri.parse(authority + stamped.name), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        // The stamp follows the colour chosen in Settings.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putInt("text_color", Utils.TextColor.BLUE.colorRes).commit()
        val blueStamp = capture(activity)
        // The same counts now show the reverse: more than 500 blue pixels and no white ones.
        assertTrue(count(blueStamp, blue) > 500)
        assertEquals(0, count(blueStamp, white))
    }

    @Test
    fun aPhotoWithoutAFixHidesTheLoader() {
        val activity = Device.start(fix = false)
        cameraApp(activity)
        // Without a fix no stamped file appears, and the progress bar ends up hidden.
        assertFalse(capture(activity).exists())
        assertEquals(View.GONE, activity.findViewById<View>(IdResources.progressBar).visibility)
    }

    @Test
    fun shareAppAndOpenGallery() {
        val activity = Device.start()
        // Before any photo, share sends the app's promotion text with the Play Store link.
        activity.findViewById<View>(IdResources.shareBtn).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Camera Location", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        assertEquals("Camera Location\n*************\n" + activity.getString(app.handlers.StringResources.app_detail) +
            "\nPlay Store Link:https://play.google.com/store/apps/details?id=com.quadetec.photolocationapp",
            send.getStringExtra(Intent.EXTRA_TEXT))

        activity.findViewById<View>(IdResources.openGalleryButton).performClick()
        val gallery = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, gallery.action)
        assertEquals("image/*", gallery.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, gallery.flags)
    }
}
