/*
 * Shows a fixed set of question and answer strings as a scrolling list. onCreate inflates the
 * layout, installs the toolbar with an up arrow, pairs the strings into FaqItem objects and hands
 * them to FaqAdapter on the RecyclerView, then logs an analytics event. Tapping the up arrow
 * closes the screen.
 */
package com.quadetec.photolocationapp.faqs

import faqlist.FaqAdapter
import faqlist.FaqItem
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.handlers.IdResources
import app.handlers.LayoutResources
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics

class FaqsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate, so reading it before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: RecyclerView

    // Questions and answers alternate: even index is a question, the next index its answer
    private val questionsAndAnswers = arrayOf(

        "What does the 'Camera Location' app do?",
        "The 'Camera Location' app adds location information, including latitude, longitude, and a timestamp, to your photos.",

        "How do I use the app?",
        "Open the app, grant the necessary permissions, and then take a photo using the app's camera. The app will automatically add the location information to the photo.",

        "What permissions does the app require?",
        "The app requires camera, location and storage permission to capture and add location information to your photos.",

        "Are my photos stored locally or online?",
        "Your photos are stored locally on your device. The app does not upload your photos to any servers or cloud storage services.",

        "Can I share my location-tagged photos?",
        "Yes, you can share your location-tagged photos via email, messaging apps, or social media platforms.",

        "Is the app compatible with all devices and operating systems?",
        "The app is designed to be compatible with most Android and iOS devices. However, compatibility may vary depending on your device and operating system version.",

        "Can I use the app with other camera apps?",
        "Yes, you can use the 'Camera Location' app with other camera apps on your device. The app integrates with your device's camera and allows you to add location information to photos taken with other apps.",

        "Are there any limitations to the app's functionality?",
        "The app has some limitations, such as the ability to add location information only to photos taken using the app's camera. Additionally, the app may not work properly in areas with limited GPS signal strength or in situations where the device's location services are disabled.",

        "How do I report issues or request new features?",
        "You can report issues or request new features by contacting our support team through the app's settings or by visiting our website.",

    )


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutResources.faqslist)
        setSupportActionBar(findViewById<Toolbar>(IdResources.toolbar)) // Set the Toolbar as the support action bar
        // The `!!` holds only because the previous line installs the toolbar, so this call must
        // stay after setSupportActionBar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true) // Enable the back button in the action bar
        recyclerView = findViewById(IdResources.recyclerView)
        // LinearLayoutManager defaults to a vertical list, so the items stack one per row.
        recyclerView.layoutManager = LinearLayoutManager(this)

        val faqItems = mutableListOf<FaqItem>()
        var i = 0
        // Steps two strings at a time and reads index i + 1, so the array must have an even
        // length; with an odd length the last question has no answer and the read throws
        // ArrayIndexOutOfBoundsException. For example, the 18 strings give i = 0, 2, …, 16 and
        // nine FaqItem entries.
        while (i < questionsAndAnswers.size) {
            faqItems.add(FaqItem(questionsAndAnswers[i], questionsAndAnswers[i + 1]))
            i += 2
        }

        // Set up the adapter with the faqItems data
        val adapter = FaqAdapter(faqItems)
        recyclerView.adapter = adapter

        // The event is named by the runtime class name and has no parameters; it is logged on
        // every onCreate, including each time the activity is recreated.
        Firebase.analytics.logEvent(javaClass.simpleName, null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // android.R.id.home is the id of the up arrow enabled in onCreate; returning true
            // marks the tap as handled, and any other item goes to the superclass.
            android.R.id.home -> {
                // Handle the back button click
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
