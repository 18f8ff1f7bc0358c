/*
 * Tests the main screen of MainActivity. The Device object stands in for the phone: it registers
 * Firebase's provider, grants permissions, binds the measurement service, sets network
 * capabilities and feeds a GPS fix before launch. Each test starts the activity through
 * Device.start under chosen conditions, then checks the toolbar, the error layout, the disclosure
 * dialog, started intents, menu actions and back handling. Helpers read the latest AlertDialog and
 * drain the queue of started activities, so each assertion sees only what the last step produced.
 */
package com.quadetec.photolocationapp

import android.Manifest
import android.app.Activity
import android.content.*
import android.content.pm.*
import android.graphics.LinearGradient
import android.location.*
import android.net.*
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.*
import androidx.appcompat.app.*
import androidx.core.content.FileProvider
import app.handlers.*
import com.google.android.gms.measurement.AppMeasurementService
import com.google.android.gms.tasks.Tasks
import com.google.firebase.provider.FirebaseInitProvider
import com.quadetec.photolocationapp.faqs.FaqsActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** The host's part for a main-screen run: network, permissions and a GPS fix, as a phone supplies them. */
object Device {
    val app get() = RuntimeEnvironment.getApplication()

    /** At launch: Firebase's init provider, the normal permissions granted and the app's measurement service bound. */
    fun host() {
        // Setting up the content provider runs Firebase's startup the way the system does when the
        // app process starts.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.quadetec.photolocationapp.firebaseinitprovider")
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val bind = Intent("com.google.android.gms.measurement.START").setClass(app, AppMeasurementService::class.java)
        // Binding this intent returns the real service's binder, so measurement events can be
        // processed inside the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component,
            Robolectric.buildService(AppMeasurementService::class.java).create().get().onBind(bind))
        // Verbose logging on the FA tag is what makes the "Logging event" lines appear in
        // ShadowLog.
        ShadowLog.setLoggable("FA", Log.VERBOSE)
    }

    /** Whether FA logs the app's event of this name, given a moment for its worker thread. */
    fun logged(event: String) = (1..50).any {
        // The event must start with this exact prefix and end the name with a comma, so a name
        // that is only a prefix of another does not match.
        ShadowLooper.idleMainLooper()
        Thread.sleep(100)
        ShadowLog.getLogsForTag("FA").any { it.msg.startsWith("Logging event: origin=app,name=$event,") }
    }

    // The flags choose the conditions at launch: network transport, the app's permissions and a
    // last known GPS fix. All three default to the normal phone case.
    fun start(online: Boolean = true, granted: Boolean = true, fix: Boolean = true): MainActivity {
        host()
        // FileProvider keeps its roots for the whole process, while each test gets new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Offline means capabilities with no transport at all; online adds Wi-Fi. The capabilities
        // are attached to the active network that the activity checks.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        if (granted) shadowOf(app).grantPermissions(*MainActivity.PERMISSIONS)
        if (fix) shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.858370; longitude = 2.294481 })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling runs the work the activity posted during setup, such as dialogs and location
        // callbacks, before the test looks.
        ShadowLooper.idleMainLooper()
        return activity
    }

    /** Takes the actions of the activities started so far. */
    fun started(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action }.toList()

    // Gives the resource id the drawable was created from, so tests can compare images by
    // resource.
    fun drawableRes(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /** Installs an app of the given package that handles the intent. */
    fun handles(intent: Intent, app: String) = shadowOf(this.app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app; name = "Main" } })
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The most recently shown dialog, cast to AlertDialog, since the tests use its buttons.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks a dialog button and idles the looper so the click's follow-up work has run before
     * asserting.
     */
    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun mainScreenOpensWithTheDisclosureWhenAPermissionIsMissing() {
        val activity = Device.start(granted = false, fix = false)
        assertEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_SHOW_TITLE)
        assertEquals(4, activity.findViewById<androidx.appcompat.widget.Toolbar>(IdResources.toolbar).menu.size())
        assertTrue(activity.findViewById<TextView>(IdResources.appname).paint.shader is LinearGradient)
        assertEquals(DrawableResources.bg2, Device.drawableRes(activity.backgroundImage))
        assertFalse(activity.takePhotoButton.isEnabled)
        assertEquals(DrawableResources.baseline_camera_diabled, Device.drawableRes(activity.takePhotoButton))
        assertEquals(View.GONE, activity.errorLayout.visibility)
        assertTrue(Device.logged("MainActivity"))
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals("Location Permission Disclosure", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(listOf("Allow", "Deny"), listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map { dialog().getButton(it).text })
    }

    @Test
    fun offlineOpensTheConnectivityPanelOnceAndStops() {
        // Offline, launch opens the connectivity panel once. Calling checkPermissions again starts
        // nothing and shows no new dialog.
        val activity = Device.start(online = false, granted = false)
        assertEquals(listOf(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), Device.started(activity))
        val dialogs = ShadowDialog.getShownDialogs().size
        activity.checkPermissions()
        assertTrue(Device.started(activity).isEmpty())
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun permissionFlow() {
        // Launched without permissions but with a fix, so the disclosure dialog is showing.
        val activity = Device.start(granted = false)
        // GPS off: Allow opens the location source settings.
        shadowOf(activity.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Device.started(activity))
        // GPS on: Allow requests the missing permissions and rewires the grant button to the app's details.
        shadowOf(activity.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        activity.askPermissions(1)
        press(DialogInterface.BUTTON_POSITIVE)
        // All of MainActivity.PERMISSIONS are requested together. pending stays true while the
        // request is open, and the error layout stays hidden.
        assertEquals(MainActivity.PERMISSIONS.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(activity.pending)
        assertEquals(View.GONE, activity.errorLayout.visibility)
        // Allow has already rewired the grant button, so a single click opens this app's details
        // page.
        activity.findViewById<View>(IdResources.grant_permissions).performClick()
        assertEquals("package:com.quadetec.photolocationapp", shadowOf(activity).nextStartedActivity.dataString)
        // firstResume is cleared once the activity sends the user to settings.
        assertFalse(activity.firstResume)
        // Deny shows the error layout.
        activity.askPermissions(1)
        press(DialogInterface.BUTTON_NEGATIVE)
        // Deny shows the error layout. After that, checkPermissions shows no new dialog.
        assertEquals(View.VISIBLE, activity.errorLayout.visibility)
        val dialogs = ShadowDialog.getShownDialogs().size
        activity.checkPermissions()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun grantButtonRewiresThenOpensDetailsAndResultsDecideTheErrorLayout() {
        val activity = Device.start(granted = false)
        val grant = activity.findViewById<View>(IdResources.grant_permissions)
        // Before Allow is pressed, the first click only rewires the button and starts nothing. The
        // second click opens app details.
        grant.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        grant.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        val granted = PackageManager.PERMISSION_GRANTED
        // Both a partial denial and an empty result array, the case of an interrupted request,
        // show the error layout.
        for (results in listOf(intArrayOf(granted, PackageManager.PERMISSION_DENIED), intArrayOf())) {
            activity.onRequestPermissionsResult(1, MainActivity.PERMISSIONS, results)
            assertEquals(View.VISIBLE, activity.errorLayout.visibility)
        }
        // The permissions are granted on the app too, so the results and the app's own permission
        // state agree.
        shadowOf(Device.app).grantPermissions(*MainActivity.PERMISSIONS)
        activity.onRequestPermissionsResult(1, MainActivity.PERMISSIONS, intArrayOf(granted, granted))
        ShadowLooper.idleMainLooper()
        // Full grants hide the error layout and enable the camera button once the looper has run.
        assertEquals(View.GONE, activity.errorLayout.visibility)
        assertTrue(activity.takePhotoButton.isEnabled)
    }

    @Test
    fun locationEnablesTheCameraButtonAndNoLocationShowsTheErrorLayout() {
        val activity = Device.start()
        // The fix given by Device.start reaches lastLocation and turns the camera button on.
        assertEquals(48.858370, activity.lastLocation!!.latitude, 1e-9)
        assertTrue(activity.takePhotoButton.isEnabled && activity.takePhotoButton.isClickable)
        assertEquals(DrawableResources.baseline_camera_24, Device.drawableRes(activity.takePhotoButton))
        assertEquals(View.GONE, activity.errorLayout.visibility)
        // A failed task changes nothing; a null location shows the error layout.
        TaskDispatcher(activity, 0).onComplete(Tasks.forException(IllegalStateException("no fix")))
        assertEquals(View.GONE, activity.errorLayout.visibility)
        TaskDispatcher(activity, 0).onComplete(Tasks.forResult(null))
        assertEquals(View.VISIBLE, activity.errorLayout.visibility)
    }

    @Test
    fun menuItemsStartTheirIntents() {
        val activity = Device.start()
        val shadow = shadowOf(activity)
        // Each menu item starts its own intent, read straight after the click.
        shadow.clickMenuItem(IdResources.action_faqs)
        assertEquals(FaqsActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        shadow.clickMenuItem(IdResources.action_rate_us)
        assertEquals("market://details?id=com.quadetec.photolocationapp", shadow.nextStartedActivity.dataString)
        shadow.clickMenuItem(IdResources.action_more_apps)
        // More apps is wrapped in a chooser, so the store URL is in the inner intent under
        // EXTRA_INTENT.
        assertEquals("https://play.google.com/store/apps/developer?id=example_developer", shadow.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)
        shadow.clickMenuItem(IdResources.action_contact_us)
        // With no app for message/rfc822, Contact us starts nothing and shows a toast instead.
        assertNull(shadow.nextStartedActivity)
        assertEquals("Gmail app not found.", ShadowToast.getTextOfLatestToast())

        Device.handles(Intent(Intent.ACTION_SEND).setType("message/rfc822"), "com.google.android.gm")
        shadow.clickMenuItem(IdResources.action_contact_us)
        val mail = shadow.nextStartedActivity
        // Once such an app exists, the mail intent is aimed at its package and addressed to the
        // single contact address.
        assertEquals("com.google.android.gm", mail.`package`)
        assertEquals("apps@developer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        // With no store app, Rate us falls back to the web page.
        shadowOf(Device.app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.quadetec.photolocationapp"))
        Device.handles(web, "com.browser")
        shadow.clickMenuItem(IdResources.action_rate_us)
        assertEquals(web.dataString, shadow.nextStartedActivity.dataString)
    }

    @Test
    fun backFinishesOrRestartsAfterAPhotoOrSettingsTrip() {
        // On a first run, back just finishes and starts nothing.
        val first = Device.start()
        first.onBackPressedDispatcher.onBackPressed()
        assertTrue(first.isFinishing)
        assertNull(shadowOf(first).nextStartedActivity)

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains the intents started during this activity's launch, so only back's intent remains.
        Device.started(again)
        // With firstResume false, as after a photo or a settings trip, back finishes and restarts
        // the activity with its own intent.
        again.firstResume = false
        again.onBackPressedDispatcher.onBackPressed()
        assertTrue(again.isFinishing)
        assertEquals(again.intent, shadowOf(again).nextStartedActivity)
    }
}
