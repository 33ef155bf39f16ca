package ai.qed.tagreader

import android.app.Activity
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as the launcher would and prints what Settings shows; asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        val screen = fragment.preferenceScreen
        println("${activity.title}")
        for (i in 0 until screen.preferenceCount) {
            val preference = screen.getPreference(i)
            println("  ${preference.title}: ${preference.summary ?: ""}")
        }
    }
}
