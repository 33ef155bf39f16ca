/*
 * Tests SurveyActivity against the local StandIns server, which @Before points the address
 * properties at. Loads finish on the main looper, so waitFor polls while draining that looper.
 * rows() reads the adapter's private surveys field to know that a load has finished before it lays
 * the list out. The tests cover the round trip from settings and back, pull-to-refresh, an unknown
 * user, an unreachable server and Survey's string form.
 */
package ai.qed.tagreader

import ai.qed.tagreader.stubs.StandIns
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SurveyActivityTest {
    @Before
    fun startServer() {
        StandIns.start()
    }

    private fun waitFor(done: () -> Boolean) {
        // The 10 second cap means that if done never holds, the loop ends and the next assertion
        // fails instead of the test hanging.
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            // This runs what has been posted to the main looper, so results handed to the main
            // thread are applied between polls.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun open(intent: Intent): SurveyActivity =
        Robolectric.buildActivity(SurveyActivity::class.java, intent).setup().get()

    private fun open(user: String, vararg surveys: String) = open(
        Intent(RuntimeEnvironment.getApplication(), SurveyActivity::class.java)
            .putExtra("user_name", user).putExtra("surveys", surveys))

    // Waits until the adapter holds a loaded list, lays the list out and gives its rows as
    // (text, checkbox).
    private fun rows(activity: Activity): List<Pair<String, CheckBox>> {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // The field is read by reflection. It is null until a load finishes, and
        // pullToRefreshLoadsAgain shows that a refresh empties the list again.
        val surveys = SurveyActivity.Adapter::class.java.getDeclaredField("surveys").apply { isAccessible = true }
        waitFor { surveys.get(list.adapter) != null }
        // A RecyclerView creates row views only during layout, so without this childCount is 0. A
        // raw 1000 is a MeasureSpec with zero mode bits, meaning UNSPECIFIED with size 1000.
        list.measure(1000, 1000)
        list.layout(0, 0, 1000, 1000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.text).text.toString() to it.findViewById<CheckBox>(R.id.checkbox)!!
        }
    }

    @Test
    fun settingsToSurveysAndBackStoresSelection() {
        val settings = launch()
        val request = tapSurveyList(settings)
        val surveys = open(request)

        val rows = rows(surveys)
        // Soil_sample is checked because the intent carried the default "74#Soil_sample"; the
        // other rows come from the server's list without a check.
        assertEquals(listOf("Soil_sample" to true, "Water_sample" to false, "Crop_count" to false),
            rows.map { (text, box) -> text to box.isChecked })
        // Each click toggles one row: Soil_sample becomes unchecked and Water_sample becomes
        // checked, so the result holds only "75#Water_sample".
        rows[0].second.performClick()
        rows[1].second.performClick()
        // The result intent is read after the back press.
        surveys.onBackPressed()
        val result = shadowOf(surveys).resultIntent
        assertEquals(listOf("75#Water_sample"), result.getStringArrayExtra("result")!!.toList())

        // The survey activity's own result code and intent are handed back to settings, closing
        // the round trip.
        shadowOf(settings).receiveResult(request, shadowOf(surveys).resultCode, result)
        assertEquals(setOf("75#Water_sample"),
            PreferenceManager.getDefaultSharedPreferences(settings).getStringSet("surveys", null))
    }

    // Pulls the list down as a user does: the spinner shows and the refresh listener is called.
    private fun pull(activity: Activity): SwipeRefreshLayout {
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // The listener is read by reflection from mListener, so the test can fire the same
        // callback a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
        // The spinner is set first, as a swipe does, so a later check can see whether the activity
        // turns it off.
        refresh.isRefreshing = true
        listener.onRefresh()
        return refresh
    }

    @Test
    fun pullToRefreshLoadsAgain() {
        val activity = open("alice", "12#Intake")
        assertEquals(listOf("Intake"), rows(activity).map { it.first })
        pull(activity)
        // Straight after the pull the adapter is empty, before the new load arrives.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
        // The reloaded row is still checked because the intent's "12#Intake" still marks it.
        assertEquals(listOf("Intake" to true), rows(activity).map { (text, box) -> text to box.isChecked })
    }

    @Test
    fun unknownUserGivesEmptyListAndUnreachableServerShowsToastAndStopsSpinner() {
        assertEquals(emptyList<Pair<String, CheckBox>>(), rows(open("nobody")))

        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // connections to it are refused.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("tagreader.admin", "http://127.0.0.1:$port")
        val activity = open("alice")
        waitFor { ShadowToast.getLatestToast() != null }
        // The toast must name the port, so the message shows which address failed.
        assertEquals(true, ShadowToast.getTextOfLatestToast()?.contains("$port"))
        // Clearing the toast ensures the next wait sees only the toast caused by the refresh.
        ShadowToast.reset()
        val refresh = pull(activity)
        waitFor { ShadowToast.getLatestToast() != null }
        // Even when the refresh fails, the spinner must be turned off.
        assertEquals(false, refresh.isRefreshing)
    }

    @Test
    fun surveySerializesAndParses() {
        val survey = SurveyActivity.Adapter.Survey.fromString("12#Intake")!!
        assertEquals("12" to "Intake", survey.pk to survey.name)
        assertEquals("12#Intake", survey.serialize())
        // A string without '#' gives null.
        assertNull(SurveyActivity.Adapter.Survey.fromString("Intake"))
    }
}
