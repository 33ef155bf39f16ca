/*
 * Tests the settings screen under Robolectric. Each test starts the activity the manifest names as
 * launcher, using the helpers below, which the other test files share. The tests check the user
 * name summary, the survey set kept in default shared preferences, the intent the survey list
 * entry starts, and how a returned result is stored. Values committed earlier in a test are read
 * by the later launches in that test.
 */
package ai.qed.tagreader

import android.app.Activity
import android.content.Intent
import android.preference.EditTextPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the activity that the manifest's launcher names, as the host does. */
internal fun launch(): Activity {
    val context = RuntimeEnvironment.getApplication()
    // The intent is null when the manifest names no launcher activity, and the !! then fails the
    // test at once.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // Going by class name means the assertion that the result is SettingsActivity also checks the
    // manifest.
    val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    // setup() runs create, start, resume and visible, so the preference fragment's views exist
    // before the list is read.
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

/**
 * This fails unless the content frame holds a PreferenceFragment.
 */
internal fun Activity.fragment() = fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment

/** Taps the survey list entry and gives the intent that it starts. */
internal fun tapSurveyList(activity: Activity): Intent {
    val list = activity.fragment().view!!.findViewById<ListView>(android.R.id.list)
    // Positions count from 0, so this clicks the second row; adding or reordering preferences
    // above it changes which entry is tapped.
    shadowOf(list).performItemClick(1)
    // nextStartedActivity removes and returns the oldest intent not yet taken, so each tap yields
    // its own intent, or null if nothing was started.
    return shadowOf(activity).nextStartedActivity
}

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    private fun Activity.summary(key: String) = fragment().findPreference(key).summary

    @Test
    fun summaryShowsDefaultNameThenStoredName() {
        val activity = launch()
        assertTrue(activity is SettingsActivity)
        assertEquals(context.getString(R.string.default_user_name), activity.summary("user_name"))
        // commit() writes at once, so the next launch reads "alice".
        prefs.edit().putString("user_name", "alice").commit()
        assertEquals("alice", launch().summary("user_name"))
    }

    @Test
    fun changingUserNameUpdatesSummaryAndResetsSurveys() {
        // A survey is stored first so the test can see that a name change leaves an empty set
        // rather than no key.
        prefs.edit().putStringSet("surveys", setOf("1#A")).commit()
        val activity = launch()
        (activity.fragment().findPreference("user_name") as EditTextPreference).text = "bob"
        assertEquals("bob", activity.summary("user_name"))
        assertEquals(emptySet<String>(), prefs.getStringSet("surveys", null))
    }

    @Test
    fun tappingSurveyListStartsSurveyActivityWithNameAndSurveys() {
        val started = tapSurveyList(launch())
        assertEquals(SurveyActivity::class.java.name, started.component!!.className)
        assertEquals(context.getString(R.string.default_user_name), started.getStringExtra("user_name"))
        // With no surveys stored, the intent carries the single default "74#Soil_sample".
        assertEquals(listOf("74#Soil_sample"), started.getStringArrayExtra("surveys")!!.toList())

        prefs.edit().putString("user_name", "carol").commit()
        prefs.edit().putStringSet("surveys", setOf("5#B", "6#C")).commit()
        val again = tapSurveyList(launch())
        assertEquals("carol", again.getStringExtra("user_name"))
        // The result is compared as a set because a string set has no order.
        assertEquals(setOf("5#B", "6#C"), again.getStringArrayExtra("surveys")!!.toSet())
    }

    @Test
    fun returnedResultIsStoredAndNoResultStoresNone() {
        val activity = launch()
        val request = tapSurveyList(activity)
        // The test passes RESULT_CANCELED and still expects the "result" extra to be stored.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED,
                Intent().putExtra("result", arrayOf("7#D", "8#E")))
        assertEquals(setOf("7#D", "8#E"), prefs.getStringSet("surveys", null))

        shadowOf(activity).receiveResult(tapSurveyList(activity), Activity.RESULT_CANCELED, Intent())
        // An intent without "result" removes the key entirely instead of storing an empty set.
        assertFalse(prefs.contains("surveys"))
    }
}
