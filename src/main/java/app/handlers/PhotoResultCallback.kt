/*
 * Implements four callback interfaces; the interface method called and, for two of them, the kind
 * code select the work. onActivityResult takes the camera photo whose path the activity saved and
 * stamps the last location and an icon onto a rotated copy. It writes that copy beside the
 * original, copies it into MediaStore under Pictures, shows it, and plays a tick-and-text
 * confirmation that a posted FadeOutRunnable hides one second later. execute and apply run
 * event-store work: deleting events by id or recording drop counts, and either purging events with
 * many attempts or loading a batch of events with their metadata. attachCompleter bridges a
 * coroutine Deferred into a future completer.
 */
package app.handlers

import android.app.Activity
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.preference.PreferenceManager
import com.google.android.datatransport.Priority
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.quadetec.photolocationapp.MainActivity
import com.quadetec.photolocationapp.Utils.TextColor
import app.galrevex.PhotoLocationHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import eventstore.DatabaseFunction
import upload.EventUploader
import eventstore.SqlEventStore
import eventstore.MetadataEntry

/**
 * owner and extra are cast per entry point: a MainActivity and ProgressBar for photo results, an
 * EventUploader for execute, an SqlEventStore for apply, and a Deferred for attachCompleter. A
 * mismatched pair throws ClassCastException.
 */
class PhotoResultCallback(
    val kind: Int,
    val owner: Any,
    val extra: Any
) : ActivityResultCallback<ActivityResult>,
    CallbackToFutureAdapter.Resolver<Any?>,
    SynchronizationGuard.CriticalSection<Any?>,
    DatabaseFunction {

    override fun onActivityResult(result: ActivityResult) {
        val activity = owner as MainActivity

        // A cancelled or failed capture returns here, leaving the loader hidden and any file made
        // before launch where it is.
        if (result.resultCode != Activity.RESULT_OK) return

        val imagePath = activity.photoPath
        val imageFile = imagePath?.let { File(it) }

        // A null photoPath or a missing file skips the whole block, with no message to the user.
        if (imageFile?.exists() == true) {
            val loader = extra as ProgressBar
            loader.visibility = View.VISIBLE
            // The raw, unrotated photo is set as the background first; it is replaced by the
            // stamped copy near the end.
            val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
            activity.backgroundImage?.setImageBitmap(bitmap)

            val location = activity.lastLocation
            val context = activity.helper.target as Activity

            // Inside run, this is the location, which formatLocationInfo receives below.
            val imageWithText = location?.run {
                try {
                    // Load the original bitmap from the image file
                    val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath) ?: return@run null
                    val originalBitmap: Bitmap =
                        PhotoLocationHelper.rotateBitmapByExif(imageFile.absolutePath, bitmap)
                            ?: return@run null // Rotate image based on EXIF

                    // The copy must be mutable and ARGB_8888, because a Canvas can only draw onto
                    // a mutable bitmap.
                    val updatedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true)
                    val canvas = Canvas(updatedBitmap)

                    // Define paint objects for text drawing
                    val textPaint = Paint().apply {
                        color = Color.BLACK // Text color
                    }

                    val boldPaint = Paint(textPaint).apply {
                        typeface = Typeface.create(
                            Typeface.DEFAULT,
                            Typeface.BOLD
                        ) // Bold style for title text
                    }

                    // Dynamically calculate text size based on image dimensions
                    val baseSize = minOf(updatedBitmap.width, updatedBitmap.height)

                    // Read preferences
                    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                    val fontSize =
                        prefs.getString("font_size", "medium")

                    val percent = when (fontSize) {
                        "small" -> 0.02f
                        "medium" -> 0.03f
                        "large" -> 0.04f
                        "extra-large" -> 0.05f
                        else -> 0.03f // default fallback
                    }

                    // Example: a 4000 by 3000 photo has baseSize 3000. The medium setting gives
                    // 3000 × 0.03 = 90 px, and extra-large gives 150 px.
                    val fontSizeValue = baseSize * percent
                    textPaint.textSize = fontSizeValue
                    boldPaint.textSize = fontSizeValue

                    textPaint.style = Paint.Style.FILL

                    // text_alpha is multiplied by 255 and truncated, so 1.0 gives 255 and 0.5
                    // gives 127. Both paints get the same alpha.
                    val alpha = prefs.getFloat("text_alpha", 1.0f)
                    // text_color stores a color resource id, defaulting to
                    // TextColor.DEFAULT.colorRes. getColor resolves it to an ARGB value, whose
                    // alpha is then replaced below.
                    val color = ContextCompat.getColor(
                        context,
                        prefs.getInt(
                            "text_color",
                            TextColor.DEFAULT.colorRes
                        )
                    )

                    textPaint.color =
                        ColorUtils.setAlphaComponent(
                            color,
                            (alpha * 255).toInt()
                        )
                    boldPaint.color =
                        ColorUtils.setAlphaComponent(
                            color,
                            (alpha * 255).toInt()
                        )


                    // Add shadow to text for better visibility
                    textPaint.setShadowLayer(20f, 3f, 3f, Color.BLACK)
                    boldPaint.setShadowLayer(20f, 3f, 3f, Color.BLACK)

                    // Format location info
                    val (lat, lng) = PhotoLocationHelper.formatLocationInfo(this)

                    // Calculate text height for proper placement
                    val textHeight = PhotoLocationHelper.getTextHeight(lat + lng, textPaint)

                    // The text size doubles as the margin on both axes
                    val marginX = fontSizeValue
                    // The text height is measured on lat and lng joined as one string with the
                    // regular paint.
                    val marginY = fontSizeValue
                    val lineSpacing = 12 // Spacing between lines
                    // startY is the first line's baseline. Example: a 3000 px tall image with
                    // textHeight 70 and margin 90 gives 2840. The second line goes one font size
                    // plus 12 px lower, at 2940 + 2 = 2942.
                    val startY =
                        updatedBitmap.height - textHeight - marginY // Start near the bottom of the image

                    // Load and resize the app icon from drawable resources
                    val iconBitmap =
                        BitmapFactory.decodeResource(context.resources, DrawableResources.icon)
                    // The icon is always scaled to a 120 px square, whatever the photo size. It is
                    // drawn with its top edge 200 px above the first baseline.
                    val iconSize = 120
                    val resizedIconBitmap =
                        Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, false)

                    // Draw the app icon on the image
                    canvas.drawBitmap(
                        resizedIconBitmap,
                        marginX.toFloat(),
                        startY.toFloat() - 200,
                        null
                    )

                    // Draw text on the image
                    canvas.drawText(lat, marginX.toFloat(), startY.toFloat(), boldPaint)
                    canvas.drawText(
                        lng,
                        marginX.toFloat(),
                        startY.toFloat() + boldPaint.textSize.toInt() + lineSpacing,
                        textPaint
                    )

                    // Create a new path for the output file
                    val outputPath =
                        File(imageFile.parent, "output_" + imageFile.name)

                    // Save the updated bitmap to the output path
                    FileOutputStream(outputPath).use { out ->
                        updatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                        // The stamped copy is saved as a JPEG at quality 80 beside the original,
                        // with output_ put before its name. use closes the stream even if compress
                        // or flush throws.
                        out.flush()
                    }

                    // Return the file where the image was written
                    outputPath
                } catch (e: IOException) {
                    // Only IOException is caught here; the null it returns takes the early exit
                    // below.
                    Log.e("APP", "Error writing text on image", e)
                    null
                }
            }


            // imageWithText is null when lastLocation is null, decoding or rotation fails, or
            // writing throws IOException. The loader is then hidden and the rest is skipped.
            val outputImagePath = imageWithText ?: run {
                loader.visibility = View.GONE
                return
            }

            // Save the final image to the Pictures directory in MediaStore
            val values = ContentValues().apply {
                // RELATIVE_PATH puts the entry under Pictures/GalreVex/ in shared storage;
                // MediaStore reads this column from API 29 on.
                put(MediaStore.Images.Media.DISPLAY_NAME, outputImagePath.name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/GalreVex/"
                )
            }

            val resolver = context.contentResolver
            // insert may return null; then the MediaStore copy is skipped, but the preview and
            // confirmation below still run.
            val photoUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

            photoUri?.let {
                try {
                    val parcelFileDescriptor = resolver.openFileDescriptor(it, "w")
                    parcelFileDescriptor?.let {
                        val fileOutputStream = FileOutputStream(it.fileDescriptor)
                        // The stamped file is decoded again and written at quality 100 into the
                        // MediaStore entry, so the shared copy is a second JPEG encode of the
                        // quality-80 file.
                        val bitmap = BitmapFactory.decodeFile(outputImagePath.absolutePath)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                        fileOutputStream.close()
                        it.close()
                    }
                } catch (e: IOException) {
                    // A write failure is only printed; the image is still shown and the success
                    // message still plays.
                    e.printStackTrace()
                }
            }

            // Set the image to the ImageView
            activity.backgroundImage?.setImageBitmap(BitmapFactory.decodeFile(outputImagePath.absolutePath))
            activity.firstResume = false

            loader.visibility = View.GONE

            // Show success message with fading effect
            val tickView = activity.findViewById<ImageView>(IdResources.tickImageView)
            val saveTextView = activity.findViewById<TextView>(IdResources.save_tv)

            // One animation instance drives both views, so the tick and the text appear together.
            val fadeIn = AnimationUtils.loadAnimation(activity, AnimResources.fade_in)  // Show the tick and text

            tickView.startAnimation(fadeIn)
            tickView.visibility = View.VISIBLE
            saveTextView.startAnimation(fadeIn)
            saveTextView.visibility = View.VISIBLE

            // Post a delayed runnable to fade out after 1 second
            Handler(Looper.getMainLooper()).postDelayed(
                FadeOutRunnable(activity, tickView, saveTextView, 0), 1000
            )

            // Set up share button click listener
            val shareButton = activity.findViewById<ImageView>(IdResources.shareBtn)
            // The share button is rebound after each save, so it shares that save's local stamped
            // file, not the MediaStore entry.
            shareButton.setOnClickListener(ShareClickListener(0, activity, outputImagePath))
        }
    }

    /**
     * kind 2 deletes events by id, and every other kind falls into the branch that records
     * dropped-event counts.
     */
    override fun execute(): Any? = when (kind) {
        2 -> run {
            val dao = (owner as EventUploader).eventStore
            val ids = extra as Iterable<Long?>

            // The delete statement is built only when at least one id exists; an empty collection
            // deletes nothing.
            if (ids.iterator().hasNext()) {
                val sql = "DELETE FROM events WHERE _id in " + SqlEventStore.toInClause(ids)
                dao.database().compileStatement(sql).execute()
            }

            null
        }

        else -> run {
            val uploader = owner as EventUploader

            // extra maps a transport name to how many of its events were dropped. Each entry is
            // recorded under INVALID_PAYLOD, with the count widened to Long.
            for ((key, value) in extra as Map<String, Int>) {
                val count = value.toLong()
                uploader.metricsStore.recordDroppedEvents(
                    count,
                    LogEventDropped.Reason.INVALID_PAYLOD,
                    key
                )
            }

            null
        }
    }

    /**
     * apply receives the open database. kind 4 purges events, and any other kind loads a batch for
     * the TransportContext in extra.
     */
    override fun apply(input: Any?): Any? {

        when (kind) {
            4 -> {
                val db = input as SQLiteDatabase
                val dao = owner as SqlEventStore

                // The SQL passed in extra runs before the counting query, so any rows it changes
                // are reflected in the counts.
                db.compileStatement(extra as String).execute()

                // Drops are counted per transport before the delete, because afterwards the rows
                // are gone. For example, 3 events of one transport at 16 or more attempts give one
                // record of 3.
                db.rawQuery(
                    "SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name",
                    null
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val count = cursor.getInt(0)
                        val transport = cursor.getString(1)
                        dao.recordDroppedEvents(
                            count.toLong(),
                            LogEventDropped.Reason.MAX_RETRIES_REACHED,
                            transport
                        )
                    }
                }

                db.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute()

                return null
            }

            else -> {
                val db = input as SQLiteDatabase
                val dao = owner as SqlEventStore

                val batchSize = dao.config.batchSize
                val request = extra as TransportContext

                // Events at the request's own priority load first. Each other priority, in enum
                // order, only fills the slots left under batchSize. Example: batchSize 100 with 70
                // events already loaded leaves 30 for the next priority.
                val dbEvents = dao.loadEvents(db, request, batchSize)

                for (priority in Priority.values()) {
                    if (priority != request.priority) {
                        val remaining = batchSize - dbEvents.size
                        if (remaining > 0) {
                            dbEvents.addAll(dao.loadEvents(db, request.withPriority(priority), remaining))
                        }
                    }
                }

                // All metadata comes from a single query over the loaded ids and is grouped by
                // event id. The HashSet drops duplicate name and value pairs.
                val map = HashMap<Long, HashSet<MetadataEntry>>()
                val sb = StringBuilder("event_id IN (")

                // The ids are joined by commas, so events 4, 7 and 9 give event_id IN (4,7,9).
                for (i in dbEvents.indices) {
                    sb.append(dbEvents[i].id)
                    if (i < dbEvents.size - 1) sb.append(',')
                }
                sb.append(')')

                db.query(
                    "event_metadata",
                    arrayOf("event_id", "name", "value"),
                    sb.toString(),
                    null,
                    null,
                    null,
                    null
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(0)
                        val set = map.getOrPut(id) { HashSet() }
                        set += MetadataEntry(cursor.getString(1), cursor.getString(2))
                    }
                }

                // Events without metadata keep their original object. The others are replaced in
                // place through the list iterator, so the order of dbEvents is preserved.
                val iterator = dbEvents.listIterator()
                while (iterator.hasNext()) {
                    val event = iterator.next()
                    if (event.id !in map) continue

                    val builder = event.event.toBuilder()
                    for (metadata in map[event.id]!!) {
                        builder.addMetadata(metadata.name, metadata.value)
                    }

                    iterator.set(
                        PersistedEvent.create(
                            event.id,
                            event.transportContext,
                            builder.build()
                        )
                    )
                }

                return dbEvents
            }
        }
    }

    /**
     * owner must be a Deferred.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        // The completer is settled when the Deferred finishes. A null cause means success and the
        // value is read with getCompleted; a CancellationException cancels the future; any other
        // cause fails it.
        val deferred = owner as Deferred<*>
        deferred.invokeOnCompletion {
            when (it) {
                null -> completer.set(deferred.getCompleted())
                is CancellationException -> completer.setCancelled()
                else -> completer.setException(it)
            }
        }
        // The adapter only uses this return value to describe the future, and extra is passed
        // through for that.
        return extra
    }
}
