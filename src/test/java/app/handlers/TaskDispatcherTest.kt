/*
 * Tests TaskDispatcher, which wraps a target together with an integer and answers a different
 * callback for each pairing. The pairings cover an easing curve, committed keyboard content, a
 * bottom-sheet drag handle, drawing a layout's children, Crashlytics wiring, report-send
 * completion, latch countdown and session-event encoding. A last test checks PhotoResultCallback
 * as a CallbackToFutureAdapter resolver. Every case builds real platform or library objects, some
 * through reflection, and asserts only what those objects show afterwards.
 */
package app.handlers

import android.content.ClipDescription
import android.graphics.*
import android.net.Uri
import android.view.*
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.*
import androidx.core.view.inputmethod.*
import com.google.android.gms.tasks.Tasks
import com.google.android.material.bottomsheet.*
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.internal.*
import com.google.firebase.crashlytics.internal.common.*
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.crashlytics.internal.persistence.FileStore
import com.google.firebase.remoteconfig.interop.FirebaseRemoteConfigInterop
import java.io.*
import java.lang.reflect.Proxy
import java.util.concurrent.*
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    private val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
    /**
     * Material views are created with this themed wrapper because the bare activity has no
     * Material theme.
     */
    private val themed = ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light)

    @Test
    fun interpolatesEasingCurve() = assertEquals(0.32f, TaskDispatcher("accelerate", 0).getInterpolation(0.5f), 0.01f)

    @Test
    fun commitContentReachesReceiveContentListener() {
        val view = View(activity)
        var received: ContentInfoCompat? = null
        // Returning null from the listener consumes the whole payload, so nothing falls back to
        // default handling.
        ViewCompat.setOnReceiveContentListener(view, arrayOf("image/*")) { _, payload -> received = payload; null }
        val uri = Uri.parse("content://x/1")
        val info = InputContentInfoCompat(uri, ClipDescription("img", arrayOf("image/png")), null)
        // The commit must return true and deliver a ContentInfoCompat that carries the URI, the
        // input-method source, and the original platform InputContentInfo in its extras under the
        // androidx key.
        assertTrue(TaskDispatcher(view, 0).onCommitContent(info, InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null))
        assertEquals("$uri ${ContentInfoCompat.SOURCE_INPUT_METHOD}", "${received!!.clip.getItemAt(0).uri} ${received!!.source}")
        assertSame(info.unwrap(), received!!.extras!!.get("androidx.core.view.extra.INPUT_CONTENT_INFO"))
    }

    @Test
    fun dragHandleClickExpandsSheet() {
        val sheet = FrameLayout(themed)
        val behavior = BottomSheetBehavior<FrameLayout>()
        activity.setContentView(CoordinatorLayout(themed).apply {
            addView(sheet, CoordinatorLayout.LayoutParams(-1, 300).apply { this.behavior = behavior })
        })
        // The drag handle is tested with accessibility switched on. perform must return true and
        // leave the sheet in some state other than collapsed.
        shadowOf(activity.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
        val handle = BottomSheetDragHandleView(themed)
        sheet.addView(handle)
        assertTrue(TaskDispatcher(handle, 0).perform(handle, null))
        assertNotEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.state)
    }

    @Test
    fun runDrawsChildrenOfMaskableAndNavigationLayouts() {
        // Each layout is paired with its own integer. The child is measured and laid out first so
        // that drawing actually reaches it.
        for ((layout, kind) in listOf(MaskableFrameLayout(themed) to 4, NavigationView(themed) to 0)) {
            var drawn = false
            layout.addView(object : View(themed) {
                override fun onDraw(canvas: Canvas) { drawn = true }
            }, 10, 10)
            layout.measure(100, 100)
            layout.layout(0, 0, 100, 100)
            TaskDispatcher(layout, kind).run(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
            assertTrue(drawn)
        }
    }

    @Test
    fun handleSetsNativeComponentAndSubscribesRemoteConfig() {
        val proxy = CrashlyticsNativeComponentDeferredProxy { }
        // A dynamic proxy that answers true to every call. hasCrashDataForSession therefore
        // returns true only if handle installed the component in the deferred proxy.
        val component = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CrashlyticsNativeComponent::class.java)) { _, _, _ -> true }
        TaskDispatcher(proxy, 6).handle { component }
        assertTrue(proxy.hasCrashDataForSession("s"))

        val pool = Executors.newSingleThreadExecutor()
        val listener = CrashlyticsRemoteConfigListener(UserMetadata("s", FileStore(activity), CrashlyticsWorkers(pool, pool)))
        val registered = mutableListOf<Any>()
        // The fake interop records its arguments. The listener must register itself under the name
        // "firebase".
        TaskDispatcher(listener, 0).handle { FirebaseRemoteConfigInterop { name, s -> registered.addAll(listOf(name, s)) } }
        assertEquals(listOf("firebase", listener), registered)
    }

    @Test
    fun thenCompletesReportSendAndCountsDownLatch() {
        // The coordinator is built through its non-public constructor with all seven arguments
        // null, so then is expected to finish without using any of them.
        val coordinator = SessionReportingCoordinator::class.java.declaredConstructors.single()
            .apply { isAccessible = true }.newInstance(*arrayOfNulls(7))
        val file = File.createTempFile("report", null)
        val report = object : CrashlyticsReportWithSessionId() {
            // getReport throws, so the test fails if then reads the report body. Only the session
            // id and the file may be used.
            override fun getReport() = throw AssertionError()
            override fun getSessionId() = "s"
            override fun getReportFile() = file
        }
        // A successful task returns true and deletes the report file. A failed task returns false.
        assertEquals(true, TaskDispatcher(coordinator, 8).then(Tasks.forResult(report)))
        assertFalse(file.exists())
        assertEquals(false, TaskDispatcher(coordinator, 8).then(Tasks.forException(IOException())))
        val latch = CountDownLatch(1)
        // With a latch as the target, then returns null and counts the latch down from 1 to 0.
        assertNull(TaskDispatcher(latch, 0).then(Tasks.forResult(null)))
        assertEquals(0, latch.count)
    }

    @Test
    fun encodesSessionEvent() {
        // Builds classes of the Firebase sessions package by name, picking the first constructor
        // whose parameter count matches the arguments. enum reads a static field of the same
        // package.
        fun new(name: String, vararg args: Any?) = Class.forName("com.google.firebase.sessions.$name")
            .constructors.first { it.parameterCount == args.size }.newInstance(*args)
        fun enum(name: String, value: String) = Class.forName("com.google.firebase.sessions.$name").getField(value).get(null)
        val process = new("ProcessDetails", "p", 1, 0, true)
        val app = new("ApplicationInfo", "app", "model", "2", "35", enum("LogEnvironment", "LOG_ENVIRONMENT_PROD"),
            new("AndroidApplicationInfo", "pkg", "1", "1", "maker", process, listOf(process)))
        val event = new("SessionEvent", enum("EventType", "SESSION_START"),
            new("SessionInfo", "session-42", "session-1", 0, 5L, new("DataCollectionStatus"), "fid", ""), app)
        val logger = new("EventGDTLogger", com.google.firebase.inject.Provider { null })
        // apply must encode the event to bytes that contain the session id given to SessionInfo.
        assertTrue(String(TaskDispatcher(logger, 10).apply(event) as ByteArray).contains("session-42"))
    }

    @Test
    fun attachCompleterPassesDeferredOutcome() {
        // Three deferreds end in three different ways: completed, completed exceptionally and
        // cancelled. Each adapter future must mirror its deferred, with the failure wrapped in an
        // ExecutionException.
        val (done, failed, cancelled) = List(3) { CompletableDeferred<Any?>() }
        val futures = listOf(done, failed, cancelled).map { CallbackToFutureAdapter.getFuture(PhotoResultCallback(0, it, "tag")) }
        done.complete("v")
        failed.completeExceptionally(IOException())
        cancelled.cancel()
        assertEquals("v", futures[0].get())
        assertTrue(assertThrows(ExecutionException::class.java) { futures[1].get() }.cause is IOException)
        assertTrue(futures[2].isCancelled)
    }
}
