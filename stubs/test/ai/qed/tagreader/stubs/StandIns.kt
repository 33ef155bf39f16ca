// Stand-in for the form server, which can't be reached here: one HTTP server on 127.0.0.1 at a
// free port. start() points the app's address setting (tagreader.admin) at it.
package ai.qed.tagreader.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object StandIns {
    private val address: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { formList(it) }
        server.start()
        "http://127.0.0.1:${server.address.port}"
    }

    fun start(): String {
        System.setProperty("tagreader.admin", address)
        return address
    }

    // GET /<user>/formList: an OpenRosa form list of the user's forms in stubs/forms.txt
    // ("<user> <pk> <formID>" per line); an unknown user gets 404.
    private fun formList(exchange: HttpExchange) {
        val path = exchange.requestURI.path.split("/")
        val forms = File("stubs/forms.txt").readLines().map { it.split(" ") }
            .filter { path.size == 3 && path[2] == "formList" && it[0] == path[1] }
        if (forms.isEmpty()) return reply(exchange, 404, "unknown user")
        reply(exchange, 200, "<xforms xmlns=\"http://openrosa.org/xforms/xformsList\">" +
            forms.joinToString("") { (user, pk, formId) ->
                "<xform><formID>$formId</formID><name>$formId</name>" +
                    "<manifestUrl>$address/$user/forms/$pk</manifestUrl></xform>"
            } + "</xforms>")
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
