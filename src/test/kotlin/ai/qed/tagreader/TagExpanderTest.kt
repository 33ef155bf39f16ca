/*
 * Calls TagExpander.expandTag with a fresh OkHttpClient against the StandIns services. For a point
 * inside a district box it expects a district and three words. For error replies it expects the
 * service's error text or "unavailable". When nothing listens it expects "unavailable (…)" naming
 * the failed address.
 */
package ai.qed.tagreader

import ai.qed.tagreader.stubs.StandIns
import com.squareup.okhttp.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class TagExpanderTest {
    @Before
    fun startServer() {
        StandIns.start()
    }

    private fun expand(latitude: Double, longitude: Double) =
        TagExpander(RuntimeEnvironment.getApplication(), OkHttpClient()).expandTag(latitude, longitude)

    @Test
    fun pointInDistrictGivesWordsAndDistrict() {
        val data = expand(51.5007, -0.1246)
        // Only the shape is checked: three lowercase words separated by spaces. The value itself
        // serves as the failure message.
        assertTrue(data.whatThreeWords, data.whatThreeWords.matches(Regex("[a-z]+ [a-z]+ [a-z]+")))
        assertEquals("Westminster", data.district)
    }

    @Test
    fun errorRepliesGiveServiceErrorAndUnavailable() {
        assertEquals("no district holds 10.0,10.0", expand(10.0, 10.0).district)
        assertEquals("unavailable", expand(100.0, 10.0).whatThreeWords)
    }

    @Test
    fun unreachableServicesGiveUnavailableWithMessage() {
        // The port is found free, then closed, so connections to it are refused.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("tagreader.district", "http://127.0.0.1:$port")
        System.setProperty("tagreader.what3words", "http://127.0.0.1:$port")
        val data = expand(51.5007, -0.1246)
        assertTrue(data.whatThreeWords, data.whatThreeWords.startsWith("unavailable (") && "$port" in data.whatThreeWords)
        assertTrue(data.district, data.district.startsWith("unavailable (") && "$port" in data.district)
    }
}
