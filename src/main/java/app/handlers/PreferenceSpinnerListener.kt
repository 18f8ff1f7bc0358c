/*
 * Saves a spinner choice into the settings activity's shared preferences, under a key fixed at
 * construction by kind. onItemSelected maps the selected position to a value and writes it with
 * apply, which returns without waiting for the write to reach disk. onNothingSelected routes to
 * one of three empty methods, so clearing the selection leaves the stored value unchanged.
 */
package app.handlers

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView

import com.quadetec.photolocationapp.SettingsActivity
import com.quadetec.photolocationapp.Utils.TextColor

/**
 * kind picks the preference: 0 is text_alpha, 1 is text_color, and anything else is font_size.
 */
class PreferenceSpinnerListener(
    val settingsActivity: SettingsActivity,
    val kind: Int
) : AdapterView.OnItemSelectedListener {
    /**
     * Empty, and reached from onNothingSelected for kind 0, so no preference changes.
     */
    private fun ignoreFirstSelection(
        p0: AdapterView<*>?
    ) {
    }

    /**
     * Empty, and reached from onNothingSelected for kind 1.
     */
    private fun ignoreSecondSelection(
        p0: AdapterView<*>?
    ) {
    }

    /**
     * Empty, and reached from onNothingSelected for any kind other than 0 or 1.
     */
    private fun ignoreThirdSelection(
        p0: AdapterView<*>?
    ) {
    }

    override fun onItemSelected(
        p0: AdapterView<*>?,
        p1: View?,
        position: Int,
        p3: Long
    ) {
        val activity = this.settingsActivity
        when (this.kind) {
            0 -> {
                // preferences must be non-null when a selection arrives, or the !! throws and
                // nothing is saved.
                val sharedPref = activity.preferences
                val editor: SharedPreferences.Editor = sharedPref!!.edit()
                // The 0.5f start value is always replaced by the when below. Position 0 gives 0.5,
                // position 1 gives 0.75, and 2 or any other position gives 1.0.
                var alpha: Float = 0.5f
                when (position) {
                    0 -> alpha = 0.5f
                    1 -> alpha = 0.75f
                    else -> alpha = 1.0f
                }
                // Each selection overwrites the previous text_alpha, so the last choice wins.
                editor.putFloat("text_alpha", alpha)
                editor.apply()
            }
            1 -> {
                val sharedPref = activity.preferences
                val editor: SharedPreferences.Editor = sharedPref!!.edit()
                var text_color: TextColor
                // Positions 1 to 4 map to yellow, red, green and blue. Position 0 and any
                // out-of-range position store DEFAULT's colour resource id.
                when (position) {
                    1 -> {
                        text_color = TextColor.YELLOW
                        // Only colorRes is stored; the TextColor value itself is not kept in
                        // preferences.
                        editor.putInt("text_color", text_color.colorRes)
                    }
                    2 -> {
                        text_color = TextColor.RED
                        editor.putInt("text_color", text_color.colorRes)
                    }
                    3 -> {
                        text_color = TextColor.GREEN
                        editor.putInt("text_color", text_color.colorRes)
                    }
                    4 -> {
                        text_color = TextColor.BLUE
                        editor.putInt("text_color", text_color.colorRes)
                    }
                    else -> {
                        text_color = TextColor.DEFAULT
                        editor.putInt("text_color", text_color.colorRes)
                    }
                }
                editor.apply()
            }
            else -> {
                val sharedPref = activity.preferences
                val editor: SharedPreferences.Editor = sharedPref!!.edit()
                // Positions 0 to 3 store small, medium, large and extra-large. Any other position
                // falls back to medium, the same as position 1.
                when (position) {
                    0 -> {
                        val text = "small"
                        editor.putString("font_size", text)
                    }
                    1 -> {
                        val text = "medium"
                        editor.putString("font_size", text)
                    }
                    2 -> {
                        val text = "large"
                        editor.putString("font_size", text)
                    }
                    3 -> {
                        val text = "extra-large"
                        editor.putString("font_size", text)
                    }
                    else -> {
                        val text = "medium"
                        editor.putString("font_size", text)
                    }
                }
                // The write is queued with apply, so the call returns before the value is on disk.
                editor.apply()
            }
        }
    }

    override fun onNothingSelected(
        p0: AdapterView<*>?
    ) {
        // Dispatches on the same kind as onItemSelected, but each target method is empty.
        when (this.kind) {
            0 -> this.ignoreFirstSelection(p0)
            1 -> this.ignoreSecondSelection(p0)
            else -> this.ignoreThirdSelection(p0)
        }
    }
}
