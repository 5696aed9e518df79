// Stand-in for the price API server (https://api.powerfeed.example/), which can't be had here.
// Serves GET /areas, /countries and /prices/{aID} from prices.json beside this file, on
// 127.0.0.1 at a free port, through okhttp's MockWebServer; an area without prices answers 404.
package stubs

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

open class PriceApiServer : Dispatcher() {
    private val data = JsonParser.parseString(File("stubs/api/prices.json").readText()).asJsonObject
    private val server = MockWebServer()

    /** Starts the server and returns its base URL. */
    fun start(): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString()
    }

    val requestCount: Int
        get() = server.requestCount

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().trim('/').split('/')
        val body: JsonElement? = when {
            request.method != "GET" -> null
            path == listOf("areas") || path == listOf("countries") -> data[path[0]]
            path.size == 2 && path[0] == "prices" -> data["prices"].asJsonObject[path[1]]
            else -> null
        }
        if (body == null) return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }
}
