/*
 * Shows the app's preference screen and keeps a per-user list of surveys. The activity only hosts
 * a fragment that loads the preference XML, shows the stored user name as a summary, and opens
 * SurveyActivity when the survey list entry is tapped. The survey set goes out as a string array,
 * comes back in the result and is saved under "surveys". Changing the user name clears that set.
 */
package ai.qed.tagreader

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.preference.PreferenceScreen
import android.support.v7.app.AppCompatActivity
import java.util.LinkedHashSet

class SettingsActivity : AppCompatActivity() {

    companion object {
        @JvmField
        val DEFAULT_SURVEY_SET: Set<String> = mutableSetOf("74#Soil_sample")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragmentManager.beginTransaction().replace(android.R.id.content, Fragment()).commit()
    }


    class Fragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

        private var userName: EditTextPreference? = null
        private var prefs: SharedPreferences? = null

        /**
         * Saves the "result" array from SurveyActivity as the "surveys" set; converting it to a
         * set drops duplicate entries.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            val surveys = data?.extras?.getStringArray("result")
            prefs?.edit()?.putStringSet("surveys", surveys?.toSet())?.apply()
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.preferences)
            prefs = PreferenceManager.getDefaultSharedPreferences(activity)

            userName = findPreference("user_name") as EditTextPreference
            userName?.summary = prefs!!.getString("user_name", resources.getString(R.string.default_user_name))
        }

        override fun onPreferenceTreeClick(preferenceScreen: PreferenceScreen?, preference: Preference?): Boolean {
            // Only the survey list entry is handled here, and returning true skips default
            // handling; other clicks go to the superclass.
            return if (preference?.key == "survey_list") {
                val launchSurveyIntent = Intent(activity, SurveyActivity::class.java)
                launchSurveyIntent.putExtra("user_name",
                        prefs?.getString("user_name",
                        resources.getString(R.string.default_user_name)))
                launchSurveyIntent.putExtra("surveys",
                        prefs?.getStringSet("surveys", DEFAULT_SURVEY_SET)?.toTypedArray())
                startActivityForResult(launchSurveyIntent, 0)
                true
            } else {
                super.onPreferenceTreeClick(preferenceScreen, preference)
            }
        }

        override fun onSharedPreferenceChanged(pref: SharedPreferences?, name: String?) {
            // Writing "surveys" below fires this listener again with that key, which fails this
            // check, so the reset does not loop.
            if (name == "user_name") {
                userName?.summary = prefs!!.getString("user_name", resources.getString(R.string.default_user_name))
                // reset surveys when the user name changes
                prefs?.edit()?.putStringSet("surveys", LinkedHashSet())?.apply()
            }
        }

        override fun onResume() {
            super.onResume()
            // Registered only while resumed and removed in onPause.
            this.preferenceManager.sharedPreferences
                .registerOnSharedPreferenceChangeListener(this)
        }

        override fun onPause() {
            super.onPause()
            this.preferenceManager.sharedPreferences
                .unregisterOnSharedPreferenceChangeListener(this)
        }
    }
}
