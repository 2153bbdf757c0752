package info.galritro.journey.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import info.galritro.journey.api.BatchRequest
import info.galritro.journey.api.LatestResponse
import info.galritro.journey.api.PointDto
import info.galritro.journey.api.RegisterRequest
import info.galritro.journey.api.RegisterResponse
import info.galritro.journey.api.TripDto
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.net.InetSocketAddress
import java.util.UUID

/**
 * Stand-in for the Journey sync API server, which cannot be had: a small working replacement on
 * the JDK's com.sun.net.httpserver at 127.0.0.1 on a free port. POST devices/register gives a new
 * device id and a random token; POST sync/batch needs a known bearer token, stores trips by uuid
 * and points per trip uuid, and deletes the trips named in deleted_trip_uuids with their points;
 * GET releases/latest serves [latest] (404 while null). [refuseAll] answers every request with 503.
 */
class ApiStubServer {
    private val json = Json { ignoreUnknownKeys = true }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val devices = HashMap<String, Long>()   // token -> device id
    private val deviceIds = HashMap<String, Long>() // device uuid -> device id
    private val tripStore = LinkedHashMap<String, TripDto>()
    private val pointStore = LinkedHashMap<String, MutableList<PointDto>>()
    private val deletedStore = LinkedHashSet<String>()

    @Volatile var latest: LatestResponse? = null
    @Volatile var refuseAll = false

    var registrations = 0
        @Synchronized get
        private set
    val trips: Map<String, TripDto> @Synchronized get() = LinkedHashMap(tripStore)
    val points: Map<String, List<PointDto>> @Synchronized get() = pointStore.mapValues { it.value.toList() }
    val deleted: Set<String> @Synchronized get() = LinkedHashSet(deletedStore)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): ApiStubServer {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                ex.reply(400, """{"error":"bad request"}""")
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        if (refuseAll) return ex.reply(503, "")
        val route = ex.requestMethod + " " + ex.requestURI.path
        when (route) {
            "POST /devices/register" -> {
                val req = json.decodeFromString<RegisterRequest>(ex.requestBody.readBytes().decodeToString())
                ex.reply(200, json.encodeToString(register(req)))
            }
            "POST /sync/batch" -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val known = synchronized(this) { token != null && token in devices }
                if (!known) return ex.reply(401, """{"error":"unauthorized"}""")
                batch(json.decodeFromString<BatchRequest>(ex.requestBody.readBytes().decodeToString()))
                ex.reply(200, "{}")
            }
            "GET /releases/latest" -> latest?.let { ex.reply(200, json.encodeToString(it)) }
                ?: ex.reply(404, """{"error":"no release"}""")
            else -> ex.reply(404, """{"error":"not found"}""")
        }
    }

    @Synchronized
    private fun register(req: RegisterRequest): RegisterResponse {
        registrations++
        val id = deviceIds.getOrPut(req.uuid) { deviceIds.size + 1L }
        val token = UUID.randomUUID().toString().replace("-", "")
        devices[token] = id
        return RegisterResponse(device_id = id, token = token)
    }

    @Synchronized
    private fun batch(req: BatchRequest) {
        req.trips.forEach { tripStore[it.uuid] = it }
        req.points.forEach { pointStore.getOrPut(it.tripUuid) { mutableListOf() }.add(it) }
        req.deletedTripUuids.forEach {
            tripStore.remove(it)
            pointStore.remove(it)
            deletedStore.add(it)
        }
    }

    private fun HttpExchange.reply(code: Int, body: String) {
        val bytes = body.encodeToByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }
}
