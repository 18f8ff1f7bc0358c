/*
 * Runs the main screen. onCreate wires the toolbar, error panel, disclosure dialog, gradient title
 * and button listeners, and an exception during that setup reveals the error panel instead.
 * askPermissions shows the disclosure for missing permissions. onRequestPermissionsResult then
 * hides or shows errorLayout and starts fetchLastLocation when everything is granted. Every
 * onResume repeats the check through checkPermissions, first offering the network screen while
 * offline. errorLayout visibility and the disclosure reference are shared state that decide
 * whether the dialog may appear again.
 */
package com.quadetec.photolocationapp

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Shader.TileMode
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.text.TextPaint
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.core.net.toUri
import app.handlers.DrawableResources
import app.handlers.IdResources
import app.handlers.LayoutResources
import app.handlers.LocationPermissionClickListener
import app.handlers.MainClickListener
import app.handlers.MenuResources
import app.handlers.PermissionDeniedClickListener
import app.handlers.PhotoResultCallback
import app.handlers.RestartOnBackPressCallback
import app.handlers.ShareClickListener
import app.handlers.TaskDispatcher
import app.galrevex.PhotoLocationHelper
import app.utils.StringUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.quadetec.photolocationapp.faqs.FaqsActivity

class MainActivity : AppCompatActivity() {
    var photoPath: String? = null
    @JvmField val logTag = "MIK MainActivity"
    var lastLocation: Location? = null
    @JvmField var firstResume = true
    /**
     * Assigned on every askPermissions call before it checks for missing permissions; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var locationManager: LocationManager
    val helper: PhotoLocationHelper

    /**
     * Runs when the activity object is constructed, before onCreate and before any layout exists.
     */
    init {
        helper = PhotoLocationHelper(this)
    }

    /**
     * Assigned in setupErrorLayout, which onCreate calls before setupTakePhotoButton reads it;
     * swapping those calls would throw UninitializedPropertyAccessException.
     */
    lateinit var backgroundImage: ImageView
    lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    lateinit var takePhotoButton: ImageView
    var pending = false
    /**
     * Kept so checkPermissions can tell whether the disclosure dialog is still on screen before
     * building another.
     */
    private var disclosure: AlertDialog? = null
    /**
     * True once the connectivity screen has been opened during the current offline stretch;
     * cleared as soon as a network is seen.
     */
    private var networkPanelShown = false
    /**
     * Its visibility doubles as state: VISIBLE after a denial or a setup failure keeps
     * checkPermissions from asking again.
     */
    lateinit var errorLayout: RelativeLayout

    private fun setupTakePhotoButton() {

        backgroundImage.setImageResource(DrawableResources.bg2)

        takePhotoButton = findViewById(IdResources.takePhotoButton)
        takePhotoButton.setClickable(false);
        takePhotoButton.isEnabled = false
        takePhotoButton.setImageResource(DrawableResources.baseline_camera_diabled)
        // Each button gets a MainClickListener with its own integer: 0 here, 1 for the gallery, 2
        // for grant permissions and 3 for settings.
        takePhotoButton.setOnClickListener(MainClickListener(
            this,
            0
        ))
        fetchLastLocation()


        val progressBar: ProgressBar = findViewById(IdResources.progressBar)
        // Must stay in onCreate: the Activity Result API throws IllegalStateException when
        // registration happens after the activity reaches STARTED.
        activityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult(), PhotoResultCallback(0, this, progressBar));

    }

    /**
     * Asks the fused provider for its cached last location and hands the finished task to
     * TaskDispatcher; binding the listener to this activity drops it when the activity stops.
     */
    fun fetchLastLocation() {

        Log.d(logTag, "Getting location")

        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        val fusedLocationClient: FusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(this)
        try {
            // Reading lastLocation without location permission raises the SecurityException caught
            // below, which is only logged, so no location is delivered.
            val locationResult: Task<Location> = fusedLocationClient.lastLocation
            (locationResult as Task<Any?>).addOnCompleteListener(
                this, TaskDispatcher(
                    this,
                    0
                )
            )
        } catch (e: SecurityException) {
            Log.d(logTag, e.toString());
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutResources.activity_main)

        val toolbar: Toolbar = findViewById(IdResources.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)


        // Order matters: setupErrorLayout assigns errorLayout and backgroundImage, which
        // setupTakePhotoButton and the catch below use.
        try {
            setupErrorLayout()
            askPermissions(1)
            applyGradientTitle()
            setupTakePhotoButton()

            val openGalleryButton: ImageView = findViewById(IdResources.openGalleryButton)
            openGalleryButton.setOnClickListener(
                MainClickListener(
                    this,
                    1
                )
            )

            val settings: ImageView = findViewById(IdResources.settings)
            settings.setOnClickListener(
                MainClickListener(
                    this,
                    3
                )
            )

            val shareBtn: ImageView = findViewById(IdResources.shareBtn)
            // The store link is built from packageName, so it names whatever application id the
            // app is installed under.
            shareBtn.setOnClickListener(
                ShareClickListener(
                    1,
                    this,
                    "https://play.google.com/store/apps/details?id=${packageName}"
                )
            )

            // Registered with this activity as lifecycle owner, so the callback is active only
            // while the activity is started and is removed on destroy.
            val callback = RestartOnBackPressCallback(this)
            onBackPressedDispatcher.addCallback(
                this, callback
            )

            val firebaseAnalytics = Firebase.analytics
            // localClassName drops the package prefix, so the event logged here is named
            // MainActivity.
            firebaseAnalytics.logEvent(localClassName, null)

        } catch (e: Exception) {
            // A failure in any step skips the remaining ones and shows the error panel instead of
            // crashing.
            errorLayout.visibility = View.VISIBLE
            Log.d(logTag, e.toString());
        }

    }

    /**
     * Handles four menu ids and returns true for each, so only other items reach the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        if (id == IdResources.action_faqs) {
            val intent = Intent(
                this,
                FaqsActivity::class.java
            )
            startActivity(intent)
            return true
        } else if (id == IdResources.action_rate_us) {
            val appPackageName = applicationContext.packageName
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    "market://details?id=$appPackageName".toUri()
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    "https://play.google.com/store/apps/details?id=$appPackageName".toUri()
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            return true
        } else if (id == IdResources.action_more_apps) {
            val uri = "https://play.google.com/store/apps/developer?id=example_developer".toUri()
            val intent = Intent(
                Intent.ACTION_VIEW,
                uri
            )
            // resolveActivity returns null when no installed app can handle the intent.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                // The system chooser always resolves and tells the user when no app can open it.
                startActivity(
                    Intent.createChooser(Intent(
                        Intent.ACTION_VIEW,
                        uri
                    ), null)
                )
            }
            return true
        } else if (id == IdResources.action_contact_us) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.setType("message/rfc822")
            intent.putExtra(
                Intent.EXTRA_EMAIL,
                arrayOf("apps@developer.example")
            )
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                "Mail from Camera Location app"
            )
            intent.putExtra(Intent.EXTRA_TEXT, "Type your message here...")
            val pm = packageManager
            // Lists every activity that accepts the mail intent; best ends as the last entry that
            // StringUtils.matches accepts against the Gmail package name.
            val matches = pm.queryIntentActivities(intent, 0)
            var best: ResolveInfo? = null
            for (info in matches) if (StringUtils.matches(
                    info.activityInfo.packageName,
                    "com.google.android.gm"
                )
            ) best = info
            // When one matched, setPackage pins the intent to that package; otherwise only a toast
            // appears, yet the item still counts as handled.
            if (best != null) intent.setPackage("com.google.android.gm")
            else {
                Toast.makeText(
                    this,
                    "Gmail app not found.",
                    Toast.LENGTH_SHORT
                ).show()
                return true
            }
            startActivity(intent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d(logTag, "grantResults:${grantResults}")

        // requestCode is not checked, so codes 1 and 2 are handled alike. An empty grantResults,
        // which the platform delivers when the request is cancelled, counts as failure. One denial
        // is enough: [GRANTED, DENIED] shows errorLayout and skips fetchLastLocation, while
        // [GRANTED, GRANTED] hides it and fetches.
        if (grantResults.size > 0) {
            // Check if all permissions were granted
            for (grantResult in grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    // Permission denied, show error layout
                    errorLayout.visibility = View.VISIBLE
                    return
                }
            }
            // All permissions granted, hide error layout
            errorLayout.visibility = View.GONE
            fetchLastLocation()
            return
        }
        // No results, show error layout
        errorLayout.visibility = View.VISIBLE
    }

    /**
     * Assigns both lateinit views the rest of onCreate depends on, with the error panel starting
     * hidden.
     */
    private fun setupErrorLayout() {
        errorLayout = findViewById(IdResources.error_layout)
        errorLayout.visibility = View.GONE
        val grantPermissionsBtn: Button = findViewById(IdResources.grant_permissions)
        grantPermissionsBtn.setOnClickListener(MainClickListener(this, 2))
        backgroundImage = findViewById(IdResources.imageView)

    }

    /**
     * Collects only the PERMISSIONS entries not yet granted and, if any remain, shows the
     * disclosure whose Allow button passes requestCode to LocationPermissionClickListener. With
     * everything granted no dialog appears. onCreate passes 1 and checkPermissions passes 2.
     */
    fun askPermissions(requestCode: Int) {

        // An offline device is offered the connectivity screen in the same call that may build the
        // disclosure.
        openNetworkSettings()

        val permissionsToRequest = ArrayList<String>()

        for (permission in PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionsToRequest.add(permission)
            }
        }

        locationManager =
            getSystemService(LOCATION_SERVICE) as LocationManager


        if (permissionsToRequest.isNotEmpty()) {
            val builder = AlertDialog.Builder(this)
            // Inside HTML the \n characters count as plain whitespace, so the br tags make the
            // visible line breaks; the built dialog is stored in disclosure before it is shown.
            builder.setTitle("Location Permission Disclosure")
                .setMessage(
                    Html.fromHtml(
                        "This app collects your <b>location</b> data to print location information on photos taken by the app. However, your location data is not sent to any server and the app does not track your location in the background when the app is closed or not in use. Your location data is only used for the specific feature of adding location information to photos taken by the app.\n" +
                                "<br><b>Location Usage</b><br>" +
                                "The app uses your location data when you take photos to add location information to those photos. However, the app does not use your location data in the background, when the app is closed, or when the app is not in use.\n" +
                                "<br><b>Features Using Location Data</b><br>" +
                                "Adding location information to photos taken by the app\n" +
                                "<b><br>Advertising</b><br>" +
                                "The app does not use your location data to provide ads or support advertising."
                    )
                )
                .setPositiveButton(
                    "Allow",
                    LocationPermissionClickListener(this, requestCode)
                )
                .setNegativeButton(
                    "Deny",
                    PermissionDeniedClickListener(this)
                )
                .create()
                .also { disclosure = it }
                .show()

        }
    }

    /**
     * This also runs right after onCreate. The disclosure dialog that onCreate opened is not built
     * a second time.
     */
    override fun onResume() {
        super.onResume()
        checkPermissions()
    }

    /**
     * Offline devices stop without asking for anything. Otherwise the first missing permission
     * ends the loop. Location is fetched only when every PERMISSIONS entry is granted, so each
     * resume refreshes it.
     */
    fun checkPermissions() {

        // Returning from the settings screen resumes the activity, which repeats this check. The
        // screen does not reopen while the device stays offline.
        openNetworkSettings()

        if (!isNetworkAvailable()) {
            return
        }


        for (permission in PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The disclosure is asked again only when none is open and it was not denied.
                if (disclosure?.isShowing != true && errorLayout.visibility != View.VISIBLE) {
                    Log.d(logTag, "Requesting permissions")
                    askPermissions(2)
                }
                return
            }
        }

        fetchLastLocation()


    }

    fun openNetworkSettings() {
        // The panel opens once while the device stays offline.
        if (isNetworkAvailable()) networkPanelShown = false
        else if (!networkPanelShown) {
            // Example: offline at launch opens the screen and sets the flag; resuming still
            // offline skips it; coming back online clears the flag, so the next offline stretch
            // opens it again.
            networkPanelShown = true
            // Settings.Panel exists only from API 29 (Q), so older devices get the full wireless
            // settings screen instead.
            if (VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // For Android 10 and above, open the internet connectivity panel
                startActivity(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY))
            } else {
                // For lower versions, open the traditional Wi-Fi settings
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            }
        }
    }

    /**
     * Only the active network's transport is inspected: Wi-Fi or cellular gives true, while no
     * active network, missing capabilities or another transport such as Ethernet gives false.
     */
    private fun isNetworkAvailable(): Boolean {
        var result = false
        val connectivityManager = getSystemService(
            CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        if (null != activeNetwork) {
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (null != capabilities) {
                result = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) or
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            }
        }
        return result
    }

    /**
     * The gradient runs diagonally from the text's top-left to its measured width and text size,
     * so a 200 px title at 60 px text ends at (200, 60). With null positions the five colours sit
     * evenly at 0, 0.25, 0.5, 0.75 and 1, and CLAMP repeats the end colours beyond.
     */
    private fun applyGradientTitle() {
        val textview: TextView = findViewById(IdResources.appname)
        val paint: TextPaint = textview.paint
        val width: Float = paint.measureText(textview.text.toString())

        val textShader: Shader = LinearGradient(
            0f, 0f,
            width, textview.textSize,
            intArrayOf(
                "#F97C3C".toColorInt(),
                "#FDB54E".toColorInt(),
                "#64B678".toColorInt(),
                "#478AEA".toColorInt(),
                "#8446CC".toColorInt()
            ),
            null,
            TileMode.CLAMP
        )

        textview.paint.setShader(textShader)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuResources.menu, menu)
        return true
    }

    companion object {
        /**
         * Evaluated once, when the companion is first loaded. From API 33 (TIRAMISU) only the two
         * location permissions are listed, and below it the two storage permissions come first.
         * Every entry must be granted before the error panel hides and a location is fetched.
         */
        val PERMISSIONS: Array<String> =
            if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
                arrayOf<String>(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            } else {
                arrayOf<String>(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            }
    }
}
