/*
 * Builds a Retrofit client for the three JSON endpoints of JourneyApi, using
 * kotlinx.serialization. Each create call makes a new OkHttp client whose interceptor adds a
 * bearer token when one is given. baseUrl is read at that moment, so changing it affects only
 * clients created afterwards.
 */
package info.galritro.journey.api

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface JourneyApi {
    @POST("devices/register")
    suspend fun register(@Body body: RegisterRequest): RegisterResponse

    @POST("sync/batch")
    suspend fun batch(@Body body: BatchRequest)

    @GET("releases/latest")
    suspend fun latest(): LatestResponse
}

object ApiClient {
    /** Адрес API; старт и тесты направляют его на локальный сервер-заменитель. */
    @Volatile
    var baseUrl: String = "https://api.journey.invalid/"

    /**
     * Unknown response fields are skipped instead of making decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** A null token sends no Authorization header (registration, release check). */
    fun create(token: String?): JourneyApi {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val req = chain.request()
                chain.proceed(
                    if (token == null) req
                    else req.newBuilder().header("Authorization", "Bearer $token").build()
                )
            }
            .build()
        // Retrofit resolves the relative endpoint paths against this base, which must end in a
        // slash.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(JourneyApi::class.java)
    }
}
