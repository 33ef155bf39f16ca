/*
 * Shows a pull-to-refresh checklist of surveys fetched over HTTP for one user, and returns the
 * ticked ones to the calling activity. The activity builds an Adapter from the intent's user name
 * and initial selection. The adapter downloads an XML form list on a background thread, parses
 * each xform entry into a Survey, and publishes the list on the UI thread. Checkbox changes edit
 * the adapter's selected set of serialized surveys, which a back press copies into the result
 * intent.
 */
package ai.qed.tagreader

import android.app.Activity
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import kotlinx.android.synthetic.main.activity_survey.*
import org.xml.sax.Attributes
import org.xml.sax.ContentHandler
import org.xml.sax.Locator
import kotlin.concurrent.thread

class SurveyActivity : AppCompatActivity() {
    private var adapter: Adapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey)
        // intent.extras must carry user_name and a surveys string array; rows whose
        // Survey.serialize() output is in that array start ticked.
        adapter = Adapter(OkHttpClient(),
                refresh = findViewById(R.id.refresh),
                userName = intent.extras.getString("user_name"),
                selected = intent.extras.getStringArray("surveys").toMutableSet(),
                activity = this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.primary_green))
        refresh.setOnRefreshListener {
            adapter!!.refresh()
        }
    }

    // Hands the selected serialized surveys back to the caller.
    override fun onBackPressed() {
        intent.putExtra("result", adapter!!.selected.toTypedArray())
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    class Adapter(private val http: OkHttpClient, private val refresh: SwipeRefreshLayout,
                  private val userName: String, val selected: MutableSet<String>,
                  private val activity: SurveyActivity): RecyclerView.Adapter<Adapter.ViewHolder>() {
        /**
         * Loading starts as soon as the adapter is built. This block runs before the surveys
         * initializer further down, which resets the field to null again, but fetched results are
         * only posted to the UI thread, so they arrive after onCreate finishes building the
         * adapter.
         */
        init {
            refresh()
        }
        fun refresh() {
            // The count is read before surveys is cleared so the removal notice covers every old
            // row; once cleared, getItemCount returns 0.
            val itemCount = itemCount
            surveys = null
            notifyItemRangeRemoved(0, itemCount)
            // The network call runs off the main thread. Both outcomes hop back to the UI thread
            // to update the list or show the exception message as a toast, and both stop the
            // spinner.
            thread {
                try {
                    val list = getSurveyList()
                    activity.runOnUiThread {
                        surveys = list
                        refresh.isRefreshing = false
                        notifyDataSetChanged()
                    }
                }
                catch (e: Exception) {
                    activity.runOnUiThread {
                        refresh.isRefreshing = false
                        Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        data class Survey(val name: String, val pk: String) {
            // Serialized form is "<pk>#<name>".
            fun serialize() = "$pk$SEPARATOR$name"

            companion object {
                const val SEPARATOR = "#"
                @JvmStatic
                fun fromString(surveyString: String): Survey? {
                    // Only the first separator splits the string: "12#a#b" gives pk "12" and name
                    // "a#b", so a pk containing # would not round-trip. A string without # yields
                    // null.
                    if (SEPARATOR !in surveyString)
                        return null
                    val splitted = surveyString.split(SEPARATOR)
                    return Survey(pk = splitted[0], name = splitted.drop(1).joinToString(SEPARATOR))
                }
            }
        }

        fun getSurveyList(): List<Survey> {
            // Sends a blocking GET to <base>/<userName>/formList, where base is the
            // tagreader.admin system property or the default. Exceptions from execute or parsing
            // propagate to refresh; a non-success status returns an empty list after closing the
            // body.
            val surveysResponse = http.newCall(Request.Builder()
                    .url("${System.getProperty("tagreader.admin", "https://admin.example")}/$userName/formList")
                    .build()).execute()
            val result = mutableListOf<Survey>()
            if (surveysResponse.isSuccessful) {
                Xml.parse(surveysResponse.body().string(), object: ContentHandler {
                    override fun setDocumentLocator(locator: Locator) {
                    }

                    override fun startPrefixMapping(prefix: String, uri: String) {
                    }

                    override fun startDocument() {
                    }

                    override fun endPrefixMapping(prefix: String) {
                    }

                    private var currentField: String? = null
                    private var formId: String? = null
                    private var formPk: String? = null

                    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
                        // Opening formID or manifestUrl resets its buffer to an empty string,
                        // which also marks that the current xform has that field.
                        currentField = localName
                        when (currentField) {
                            FORM_ID_TAG_NAME -> formId = ""
                            MANIFEST_TAG_NAME -> formPk = ""
                        }
                    }

                    override fun endElement(uri: String, localName: String, qName: String) {
                        // A Survey is emitted only when an xform element closes after both fields
                        // were seen; the buffers are then cleared for the next entry.
                        if (localName == XFORM_TAG_NAME && formPk != null && formId != null) {
                            result.add(Survey(name = formId!!, pk = formPk!!))
                            formId = null
                            formPk = null
                        }
                        // Clearing on every close stops text that follows a nested end tag from
                        // being appended to the field that just closed.
                        currentField = null
                    }

                    override fun characters(chars: CharArray, start: Int, length: Int) {
                        // SAX may deliver one text node in several chunks, so values are appended
                        // rather than assigned.
                        fun text() = chars.slice(start until start + length).joinToString("")
                        // The form's pk is the last path segment of its manifest URL.
                        when (currentField) {
                            FORM_ID_TAG_NAME -> formId += text()
                            MANIFEST_TAG_NAME -> formPk = (formPk + text()).split("/").last()
                        }
                    }

                    override fun ignorableWhitespace(chars: CharArray, start: Int, length: Int) {
                    }

                    override fun processingInstruction(target: String, data: String) {
                    }

                    override fun skippedEntity(name: String) {
                    }

                    override fun endDocument() {
                    }
                })
            } else surveysResponse.body().close()
            return result
        }

        /**
         * Stays null while a load is pending and after a failed refresh, so in both cases the list
         * is empty.
         */
        private var surveys: List<Survey>? = null

        override fun getItemCount() = surveys?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.survey_list_entry, parent, false).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
            })
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val survey = surveys!![position]
            val serialized = survey.serialize()
            holder.text.text = survey.name
            // The old listener is removed first; otherwise setting isChecked on a recycled holder
            // would fire it and change a different survey's entry in selected.
            holder.checkbox.setOnCheckedChangeListener(null)
            holder.checkbox.isChecked = serialized in selected
            holder.checkbox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // selected holds serialized strings, so a row stays ticked across refreshes as
                    // long as its pk and name are unchanged.
                    selected += serialized
                }
                else {
                    selected -= serialized
                }
            }
        }
        class ViewHolder(private val view: View): RecyclerView.ViewHolder(view) {
            val text: TextView = view.findViewById(R.id.text)
            val checkbox: CheckBox = view.findViewById(R.id.checkbox)
        }
        companion object {
            /**
             * Element local names the parser looks for in the formList XML response.
             */
            const val MANIFEST_TAG_NAME = "manifestUrl"
            const val FORM_ID_TAG_NAME = "formID"
            const val XFORM_TAG_NAME = "xform"
        }
    }
}
