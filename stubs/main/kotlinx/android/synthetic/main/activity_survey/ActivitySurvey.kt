// Stand-in for the view accessors that Kotlin Android Extensions generates from
// res/layout/activity_survey.xml; its compiler plugin can't load in kotlin-maven-plugin.
package kotlinx.android.synthetic.main.activity_survey

import ai.qed.tagreader.R
import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView

/**
 * Each read calls findViewById again, unlike the plugin's accessors in an Activity, which cache
 * the view.
 */
val Activity.list: RecyclerView get() = findViewById(R.id.list)
val Activity.refresh: SwipeRefreshLayout get() = findViewById(R.id.refresh)
