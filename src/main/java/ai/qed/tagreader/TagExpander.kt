/*
 * Turns a latitude and longitude into two strings via two blocking HTTP calls on the shared
 * OkHttpClient, a words lookup then a district lookup, packed into ExpandedTagData. Neither lookup
 * throws; failures return as text in the value's place.
 */
package ai.qed.tagreader

import android.content.Context

import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request

import org.json.JSONObject

/**
 * Looks up extra data for a tag's coordinates: the what3words address and
 * the district.
 */
class TagExpander(private val context: Context, val http: OkHttpClient) {

  companion object {
    const val WHAT_THREE_WORDS_KEY = "YOUR_WHAT3WORDS_API_KEY"
    const val WHAT_DISTRICT_ENDPOINT = "https://what-district.example"
  }

  class ExpandedTagData(val whatThreeWords: String, val district: String) {
  }

  private fun findDistrict(latitude: Double, longitude: Double): String {
    try {
      // Setting the system property tagreader.district replaces the base URL; coordinates are
      // passed as query parameters.
      val request = Request.Builder().url("${System.getProperty("tagreader.district", WHAT_DISTRICT_ENDPOINT)}?latitude=${latitude}&longitude=${longitude}").build()
      val response = http.newCall(request).execute()
      if (response.isSuccessful) {
        val json = JSONObject(response.body().string())
        return json.getString("district")
      } else {
        // A failed status still expects a JSON body with an error field, and that text is returned
        // as the district.
        val json = JSONObject(response.body().string())
        return json.getString("error")
      }
    } catch (e: Exception) {
      // Any exception, including a missing JSON field, becomes a readable string.
      return "unavailable (${e.message})"
    }

  }

  private fun findWhatThreeWords(latitude: Double, longitude: Double): String {

    try {
      val request = Request.Builder().url("${System.getProperty("tagreader.what3words", "https://api.what3words.com")}/v2/reverse?key=${WHAT_THREE_WORDS_KEY}&coords=${latitude},${longitude}").build()
      val response = http.newCall(request).execute()
      if (response.isSuccessful) {
        val json = JSONObject(response.body().string())
        // "filled.count.soap" becomes "filled count soap"
        return json.getString("words").split(".").joinToString(" ")
      } else {
        // Closes the unread body so the connection is released.
        response.body().close()
        return "unavailable"
      }
    } catch (e: Exception) {
      return "unavailable (${e.message})"
    }

  }

  fun expandTag(latitude: Double, longitude: Double): ExpandedTagData {
    // Both calls block, so this must run off the Android main thread.
    return ExpandedTagData(findWhatThreeWords(latitude, longitude), findDistrict(latitude, longitude))
  }

}
