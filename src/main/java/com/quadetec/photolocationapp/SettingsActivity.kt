/*
 * Shows three spinners for label text colour, font size and opacity. Each one is filled from a
 * string-array resource and preselected from the value saved in default shared preferences. A
 * PreferenceSpinnerListener with its own code (1 colour, 2 font size, 0 opacity) is attached after
 * each preselection, and the toolbar's up arrow closes the screen.
 */
package com.quadetec.photolocationapp

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.handlers.ArrayResources
import app.handlers.IdResources
import app.handlers.LayoutResources
import app.handlers.PreferenceSpinnerListener
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics

class SettingsActivity : AppCompatActivity() {

    /**
     * Default shared preferences, read here with the keys text_color, font_size and text_alpha.
     */
    lateinit var preferences: SharedPreferences
    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(LayoutResources.activity_settings)
        val toolbar: Toolbar = findViewById(IdResources.toolbar)
        setSupportActionBar(toolbar)
        // The !! relies on setSupportActionBar on the line above having installed the toolbar as
        // action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        val colorSpinner: Spinner = findViewById(IdResources.colorSpinner)
        val colorAdapter: ArrayAdapter<CharSequence?> =
            ArrayAdapter.createFromResource(
                this,
                ArrayResources.text_color_options,
                android.R.layout.simple_spinner_item
            )
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        colorSpinner.setAdapter(colorAdapter)
        var currentColor:Int = preferences.getInt("text_color", Utils.TextColor.DEFAULT.colorRes)
        // Positions must follow the order of text_color_options; a stored int matching none of the
        // five entries falls back to 0, the DEFAULT entry.
        val currentColorPosition = when (currentColor) {
            Utils.TextColor.DEFAULT.colorRes -> 0
            Utils.TextColor.YELLOW.colorRes-> 1
            Utils.TextColor.RED.colorRes -> 2
            Utils.TextColor.GREEN.colorRes -> 3
            Utils.TextColor.BLUE.colorRes -> 4
            else -> 0
        }
        colorSpinner.setSelection(currentColorPosition)
        colorSpinner.setOnItemSelectedListener(PreferenceSpinnerListener(this, 1))


        // Set up Font Size Spinner
        val fontSizeSpinner: Spinner = findViewById(IdResources.fontSizeSpinner)
        val fontSizeAdapter: ArrayAdapter<CharSequence?> =
            ArrayAdapter.createFromResource(
                this,
                ArrayResources.font_size_options,
                android.R.layout.simple_spinner_item
            )
        fontSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        fontSizeSpinner.setAdapter(fontSizeAdapter)
        val currentFontSize: String? =
            preferences.getString("font_size", "medium")
        // A missing or unknown value, including the medium default, lands on position 1.
        val currentFontSizePosition = when (currentFontSize) {
            "small" -> 0
            "large" -> 2
            "extra-large" -> 3
            else -> 1
        }
        fontSizeSpinner.setSelection(currentFontSizePosition)
        fontSizeSpinner.setOnItemSelectedListener(PreferenceSpinnerListener(this, 2))


        // Set up Opacity Spinner
        val opacitySpinner: Spinner = findViewById(IdResources.opacitySpinner)
        val opacityAdapter: ArrayAdapter<CharSequence?> =
            ArrayAdapter.createFromResource(
                this,
                ArrayResources.text_alpha_options,
                android.R.layout.simple_spinner_item
            )
        opacityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        opacitySpinner.setAdapter(opacityAdapter)
        val currentAlpha: Float = preferences.getFloat(
            "text_alpha",
            1.0f
        )
        // Exact float comparison: only 0.5 and 0.75 select positions 0 and 1, while 1.0 and any
        // other stored value keep position 2.
        var currentTextAlphaPosition = 2
        if (currentAlpha == 0.5f) {
            currentTextAlphaPosition = 0
        } else if (currentAlpha == 0.75f) {
            currentTextAlphaPosition = 1
        }

        
        opacitySpinner.setSelection(currentTextAlphaPosition)
        opacitySpinner.setOnItemSelectedListener(PreferenceSpinnerListener(this, 0))

        val firebaseAnalytics = Firebase.analytics
        // localClassName drops the package prefix, so the event is named SettingsActivity.
        firebaseAnalytics.logEvent(this.localClassName, null)

    }

    /**
     * The up arrow enabled in onCreate arrives as android.R.id.home and finishes this activity,
     * returning to the one below it in the back stack.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
