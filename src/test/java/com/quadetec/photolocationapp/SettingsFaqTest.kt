/*
 * Robolectric tests for the settings screen and the FAQ screen. The settings tests seed the
 * default shared preferences, build SettingsActivity, and check which positions its three spinners
 * open on. They then pick positions, or call PreferenceSpinnerListener directly, and read back
 * what was stored. The FAQ test lays out the question list and checks its first row. Both screens
 * must finish when the home button is pressed.
 */
package com.quadetec.photolocationapp

import android.widget.*
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.handlers.*
import com.quadetec.photolocationapp.faqs.FaqsActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsFaqTest {
    /**
     * A getter, so every access fetches the preferences again and sees what the activity has
     * written since.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Before
    fun host() = Device.host()

    private fun settings(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Selection callbacks may be posted to the main looper, so idling it lets the preference write
     * happen before the test reads prefs.
     */
    private fun Spinner.pick(position: Int) {
        setSelection(position)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun settingsRestoreAndStoreTheStampPreferences() {
        // commit() writes synchronously, so the activity built next already sees these values.
        prefs.edit().putInt("text_color", Utils.TextColor.RED.colorRes).putString("font_size", "large")
            .putFloat("text_alpha", 0.5f).commit()
        val activity = settings()
        val color = activity.findViewById<Spinner>(IdResources.colorSpinner)
        val font = activity.findViewById<Spinner>(IdResources.fontSizeSpinner)
        val opacity = activity.findViewById<Spinner>(IdResources.opacitySpinner)
        assertEquals(listOf(5, 4, 3), listOf(color.count, font.count, opacity.count))
        assertEquals("Red", color.selectedItem.toString())
        // Red, "large" and 0.5 open on positions 2, 2 and 0.
        assertEquals(listOf(2, 2, 0), listOf(color, font, opacity).map { it.selectedItemPosition })

        // Colour position 4 stores BLUE's resource, font position 3 stores "extra-large" and
        // opacity position 1 stores 0.75.
        color.pick(4)
        font.pick(3)
        opacity.pick(1)
        assertEquals(Utils.TextColor.BLUE.colorRes, prefs.getInt("text_color", 0))
        assertEquals("extra-large", prefs.getString("font_size", null))
        assertEquals(0.75f, prefs.getFloat("text_alpha", 0f))

        assertTrue(Device.logged("SettingsActivity"))
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownValuesFallBackBothWays() {
        prefs.edit().putInt("text_color", 12345).putString("font_size", "huge").putFloat("text_alpha", 0.3f).commit()
        val activity = settings()
        val spinners = listOf(IdResources.colorSpinner, IdResources.fontSizeSpinner, IdResources.opacitySpinner)
            .map { activity.findViewById<Spinner>(it) }
        // None of 12345, "huge" or 0.3 matches an entry, yet the spinners land on 0, 1 and 2, so
        // each spinner has its own fallback position.
        assertEquals(listOf(0, 1, 2), spinners.map { it.selectedItemPosition })

        // Position 9 is past every spinner's item count (at most 5), so each listener stores its
        // default: the DEFAULT colour, "medium" and 1.0.
        for (id in 0..2) PreferenceSpinnerListener(activity, id).onItemSelected(null, null, 9, 0)
        assertEquals(Utils.TextColor.DEFAULT.colorRes, prefs.getInt("text_color", 0))
        assertEquals("medium", prefs.getString("font_size", null))
        assertEquals(1.0f, prefs.getFloat("text_alpha", 0f))
    }

    @Test
    fun faqListsTheNineQuestionsWithTheirAnswers() {
        val activity = Robolectric.buildActivity(FaqsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(IdResources.recyclerView)
        // Measuring and laying out by hand makes the RecyclerView create item views, without which
        // getChildAt(0) may be null.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 20000)
        assertEquals(9, list.adapter!!.itemCount)
        val first = list.getChildAt(0)
        assertEquals("What does the 'Camera Location' app do?", first.findViewById<TextView>(IdResources.tvQuestion).text)
        assertTrue(first.findViewById<TextView>(IdResources.tvAnswer).text.startsWith("The 'Camera Location' app adds"))
        assertTrue(Device.logged("FaqsActivity"))

        // The home item is handled, so the call returns true and finishes the activity.
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)))
        assertTrue(activity.isFinishing)
    }
}
