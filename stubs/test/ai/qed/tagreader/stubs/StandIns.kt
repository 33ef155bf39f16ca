// Stand-in for the web services that can't be reached here (the form server, the district service
// and what3words): one HTTP server on 127.0.0.1 at a free port. start() points the app's address
// settings (tagreader.admin, tagreader.district, tagreader.what3words) at it.
package ai.qed.tagreader.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object StandIns {
    private val address: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { if (it.requestURI.path == "/") district(it) else formList(it) }
        server.createContext("/v2/reverse") { what3words(it) }
        server.start()
        "http://127.0.0.1:${server.address.port}"
    }

    fun start() {
        for (name in listOf("admin", "district", "what3words")) System.setProperty("tagreader.$name", address)
    }

    // GET /<user>/formList: an OpenRosa form list of the user's forms in stubs/forms.txt
    // ("<user> <pk> <formID>" per line); an unknown user gets 404.
    private fun formList(exchange: HttpExchange) {
        val path = exchange.requestURI.path.split("/")
        val forms = if (path.size != 3 || path[2] != "formList") emptyList()
            else File("stubs/forms.txt").readLines().map { it.split(" ") }.filter { it[0] == path[1] }
        if (forms.isEmpty()) return reply(exchange, 404, "unknown user")
        // Each xform carries only formID, name and manifestUrl, whereas the OpenRosa form list API
        // also requires a hash and a downloadUrl in every entry.
        reply(exchange, 200, "<xforms xmlns=\"http://openrosa.org/xforms/xformsList\">" +
            forms.joinToString("") { (user, pk, formId) ->
                "<xform><formID>$formId</formID><name>$formId</name>" +
                    "<manifestUrl>$address/$user/forms/$pk</manifestUrl></xform>"
            } + "</xforms>")
    }

    private fun query(exchange: HttpExchange) = (exchange.requestURI.query ?: "").split("&")
        .associate { it.substringBefore("=") to it.substringAfter("=") }

    // GET /?latitude=..&longitude=..: the district of stubs/districts.txt
    // ("<name> <min lat> <max lat> <min lon> <max lon>" per line) whose box holds the point.
    private fun district(exchange: HttpExchange) {
        val query = query(exchange)
        val lat = query["latitude"]?.toDoubleOrNull()
        val lon = query["longitude"]?.toDoubleOrNull()
        if (lat == null || lon == null) return reply(exchange, 400, "{\"error\": \"latitude and longitude must be numbers\"}")
        val district = File("stubs/districts.txt").readLines().map { it.split(" ") }.firstOrNull {
            lat in it[1].toDouble()..it[2].toDouble() && lon in it[3].toDouble()..it[4].toDouble()
        } ?: return reply(exchange, 404, "{\"error\": \"no district holds $lat,$lon\"}")
        reply(exchange, 200, "{\"district\": \"${district[0]}\"}")
    }

    /**
     * what3words draws on a far larger dictionary; these 32 words serve only as base-32 digits.
     */
    private val words = ("amber birch cedar delta ember fern grape harbor iris jade kite lemon maple north olive " +
        "pearl quartz river stone tulip umber violet willow yarrow zinc cloud dune filled count soap brick apple").split(" ")

    // GET /v2/reverse?key=..&coords=lat,lon: three words (base 32) that spell the number, modulo
    // 32^3, of the 0.01 degree grid cell holding the point, so that near points share them.
    private fun what3words(exchange: HttpExchange) {
        val query = query(exchange)
        val coords = query["coords"]?.split(",")?.mapNotNull { it.toDoubleOrNull() }
        // Any non-empty key is accepted here, whereas what3words rejects keys it does not know.
        if (query["key"].isNullOrEmpty() || coords?.size != 2 || coords[0] !in -90.0..90.0 || coords[1] !in -180.0..180.0)
            return reply(exchange, 400, "{\"error\": \"a key and coords=lat,lon are needed\"}")
        val cell = Math.floor((coords[0] + 90) * 100).toLong() * 36000 + Math.floor((coords[1] + 180) * 100).toLong()
        val spelled = listOf(cell / 1024, cell / 32, cell).joinToString(".") { words[(it % 32).toInt()] }
        reply(exchange, 200, "{\"words\": \"$spelled\"}")
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
