/*
 * Launches the app with launch() and fragment() from SettingsActivityTest. It then walks the
 * preference screen in order, printing each title with its summary, or nothing after the colon
 * when the summary is null.
 */
package ai.qed.tagreader

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app as the launcher would and prints what its screen shows; asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch()
        val screen = activity.fragment().preferenceScreen
        println(activity.title)
        for (i in 0 until screen.preferenceCount) {
            val preference = screen.getPreference(i)
            println("  ${preference.title}: ${preference.summary ?: ""}")
        }
    }
}
