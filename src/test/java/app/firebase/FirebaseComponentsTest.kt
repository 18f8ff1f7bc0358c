/*
 * Exercises the init and registrar component factories inside a real component runtime under
 * Robolectric. container builds a runtime with a direct executor that offers the application
 * Context, the standard executors and any extra components. Each test creates components from it
 * and inspects what comes back.
 */
package app.firebase

import android.content.Context
import android.os.Looper
import app.firebase.components.ComponentInitFactory
import app.firebase.registry.RegistrarComponentFactory
import com.google.android.datatransport.TransportFactory
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRuntime
import com.google.firebase.concurrent.ExecutorsRegistrar
import com.google.firebase.installations.FirebaseInstallationsApi
import com.google.firebase.platforminfo.LibraryVersionComponent
import com.google.firebase.platforminfo.UserAgentPublisher
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrace

@RunWith(RobolectricTestRunner::class)
class FirebaseComponentsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun container(vararg components: Component<*>) = ComponentRuntime.builder { it.run() }
        .addComponent(Component.of(context, Context::class.java))
        .addComponentRegistrar(ExecutorsRegistrar())
        .apply { components.forEach { addComponent(it) } }.build()

    @Test fun initFactoryTracesOrBuildsLibraryVersion() {
        // The factory returns the trace sections open while it runs, so the result shows whether
        // create wrapped it in a section named after the component.
        val traced = Component.builder(String::class.java)
            .factory { c -> ShadowTrace.getCurrentSections().joinToString() + "/" + c.get(Context::class.java).packageName }
            .build()
        assertEquals("fire-x/${context.packageName}", ComponentInitFactory(traced, "fire-x", 0).create(container()))
        // The section must be closed once create returns.
        assertTrue(ShadowTrace.getCurrentSections().isEmpty())
        // Mode 1 instead treats the object as a version extractor and builds a LibraryVersion for
        // the given name from the Context.
        val extractor = LibraryVersionComponent.VersionExtractor<Context> { it.packageName }
        assertEquals("LibraryVersion{libraryName=fire-y, version=${context.packageName}}",
            ComponentInitFactory(extractor, "fire-y", 1).create(container()).toString())
    }

    @Test fun registrarFactoryBuildsEachComponent() {
        // Registers an app and the fire-z version so the factories below have them to resolve.
        val app = FirebaseApp.initializeApp(context, FirebaseOptions.Builder().setApplicationId("1:1:android:1").build(), "libs")
        val container = container(Component.of(app, FirebaseApp::class.java), LibraryVersionComponent.create("fire-z", "1.0"))
        val create = { id: Int -> RegistrarComponentFactory(id).create(container) }
        assertTrue(create(0) is TransportFactory)
        // Ids 1 to 3 give executor services whose threads carry Background, Blocking and Lite in
        // their names.
        listOf(1 to "Background", 2 to "Blocking", 3 to "Lite").forEach { (id, kind) ->
            val thread = (create(id) as ExecutorService).submit(Callable { Thread.currentThread().name }).get()
            assertTrue(thread, thread.startsWith("Firebase $kind Thread"))
        }
        // Id 4 posts to the main looper: nothing runs until the looper is idled, and then the task
        // runs on the main thread.
        var ran = false
        (create(4) as Executor).execute { ran = Looper.myLooper() == Looper.getMainLooper() }
        assertFalse(ran)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran)
        assertTrue(create(5) is FirebaseInstallationsApi)
        // The user agent from id 9 includes the registered library name and version.
        assertTrue((create(9) as UserAgentPublisher).userAgent.contains("fire-z/1.0"))
    }
}
