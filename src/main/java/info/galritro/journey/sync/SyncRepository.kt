package info.galritro.journey.sync

import android.content.Context
import android.os.Build
import info.galritro.journey.api.ApiClient
import info.galritro.journey.api.BatchRequest
import info.galritro.journey.api.PointDto
import info.galritro.journey.api.RegisterRequest
import info.galritro.journey.api.TripDto
import info.galritro.journey.data.AppDatabase
import info.galritro.journey.data.Trip
import info.galritro.journey.prefs.AppSettings
import java.util.UUID

class SyncRepository(context: Context) {
    private val app = context.applicationContext
    private val dao = AppDatabase.get(app).dao()
    private val settings = AppSettings.get(app)

    suspend fun ensureRegistered(): String {
        // A stored token skips registration; a new one is requested without auth and saved for
        // later calls.
        settings.apiToken()?.let { return it }
        val uuid = settings.apiUuid()
        val api = ApiClient.create(null)
        val res = api.register(
            RegisterRequest(
                uuid = uuid,
                platform = "android",
                model = Build.MODEL,
                os_version = Build.VERSION.RELEASE,
            ),
        )
        settings.setApiToken(res.token)
        return res.token
    }

    /**
     * A trip without a UUID gets a fresh one stored before it is sent. The new UUID is saved
     * locally before the request, so a retry after a failed call sends the same value.
     */
    private suspend fun uuidOf(trip: Trip): String =
        trip.uuid.ifBlank { UUID.randomUUID().toString().also { dao.setTripUuid(trip.id, it) } }

    suspend fun uploadPending() {
        val token = ensureRegistered()
        val api = ApiClient.create(token)

        // Сначала удаления
        val deleted = dao.pendingDeletions()
        if (deleted.isNotEmpty()) {
            api.batch(
                BatchRequest(
                    trips = emptyList(),
                    points = emptyList(),
                    deletedTripUuids = deleted.map { uuidOf(it) },
                ),
            )
            // Deletions are marked synced only after the batch call returns; if it throws, they
            // are sent again next time.
            dao.markDeletionsSynced(deleted.map { it.id })
        }

        // Активные поездки
        val trips = dao.activeTrips()
        // Every active trip gets a UUID before any DTO is built, so a parent's UUID is known when
        // its child is mapped; a parent outside the active list gives a null parentUuid.
        val uuidByLocalId = HashMap<Long, String>()
        trips.forEach { trip -> uuidByLocalId[trip.id] = uuidOf(trip) }

        val toDto = { trip: Trip ->
            TripDto(
                uuid = uuidByLocalId[trip.id]!!,
                parent_uuid = trip.parentId?.let { uuidByLocalId[it] },
                name = trip.name,
                started_at = trip.startedAt,
                ended_at = trip.endedAt,
                shared = trip.shared,
            )
        }
        val tripDtos = trips.map(toDto)

        var sendTrips = true
        // Active trips go only with the first request; later loops send points alone (with the
        // finished trips that own them), and the loop ends once a batch comes back shorter than
        // BATCH_SIZE.
        while (true) {
            val batch = dao.unsyncedPoints(BATCH_SIZE)
            // Finished trips owning points of this batch, their parents and their segments, are sent
            // with them.
            val owners = dao.tripsByIds(batch.map { it.tripId }.distinct().filter { it !in uuidByLocalId })
            val finished = (owners + dao.tripsByIds(owners.mapNotNull { it.parentId }.filter { it !in uuidByLocalId }))
                .let { found -> found + found.flatMap { dao.getChildren(it.id) } }
                .distinctBy { it.id }
            finished.forEach { trip -> uuidByLocalId[trip.id] = uuidOf(trip) }
            val batchTrips = (if (sendTrips) tripDtos else emptyList()) + finished.map(toDto)
            if (batch.isEmpty() && batchTrips.isEmpty()) break

            // Points of a deleted trip are left out of the request but still marked uploaded
            // below, so they are never sent.
            val points = batch.mapNotNull { p ->
                val tripUuid = uuidByLocalId[p.tripId] ?: return@mapNotNull null
                PointDto(
                    tripUuid = tripUuid,
                    recordedAt = p.recordedAt,
                    lat = p.lat,
                    lng = p.lng,
                    altitude = p.altitude,
                    accuracy = p.accuracy,
                    speed = p.speed,
                    bearing = p.bearing,
                    satellites = p.satellites,
                    pitch = p.pitch,
                    roll = p.roll,
                    azimuth = p.azimuth,
                    pressure = p.pressure,
                )
            }
            api.batch(BatchRequest(trips = batchTrips, points = points))
            sendTrips = false
            if (batch.isNotEmpty()) {
                dao.markUploaded(batch.map { it.id })
            }
            if (batch.size < BATCH_SIZE) break
        }
    }

    companion object {
        private const val BATCH_SIZE = 500
    }
}
