/*
 * Keeps the app's settings in one Preferences DataStore. Each setting can be read as a Flow that
 * falls back to a default and changed with a suspend setter that does one edit. apiUuid and
 * deviceId create and save an identifier on their first call, and later calls return the saved
 * value. Callers get one shared instance per process from get, which holds the application
 * context.
 */
package info.galritro.journey.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import info.galritro.journey.ui.theme.Palette
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore for the name "app_settings", and every read and write below
 * goes through it.
 */
private val Context.dataStore by preferencesDataStore(name = "app_settings")

/**
 * Все настройки приложения через DataStore<Preferences>.
 */
class AppSettings private constructor(private val context: Context) {

    // These key strings are the names stored on disk, so renaming one leaves values saved under
    // the old name unread.
    private object Keys {
        val palette = stringPreferencesKey("palette")
        /** период записи трека, секунды */
        val recordPeriodSec = intPreferencesKey("record_period_sec")
        /** держать экран включённым (по умолчанию выкл) */
        val keepScreenOn = booleanPreferencesKey("keep_screen_on")
        /** период выгрузки, минуты */
        val uploadPeriodMin = intPreferencesKey("upload_period_min")
        /** сгенерированный идентификатор устройства */
        val deviceId = stringPreferencesKey("device_id")
        /**
         * A missing value reads as false, so a fresh install reports onboarding as not done.
         */
        val onboardingDone = booleanPreferencesKey("onboarding_done")
        /** uuid устройства для API */
        val apiUuid = stringPreferencesKey("api_uuid")
        /** токен API */
        val apiToken = stringPreferencesKey("api_token")
    }

    /** прошёл ли пользователь первый запуск (онбординг) */
    val onboardingDone: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.onboardingDone] ?: false }

    suspend fun setOnboardingDone(v: Boolean) {
        context.dataStore.edit { it[Keys.onboardingDone] = v }
    }

    /**
     * uuid устройства для регистрации на API — гарантирует существование и
     * возвращает его; повторные вызовы не перегенерируют (идемпотентно).
     */
    suspend fun apiUuid(): String {
        // Reads a single snapshot of the current preferences instead of keeping a collection open.
        val prefs = context.dataStore.data.first()
        prefs[Keys.apiUuid]?.let { return it }
        // Produces a random UUID in its standard 36-character text form.
        val fresh = UUID.randomUUID().toString()
        context.dataStore.edit { it[Keys.apiUuid] = fresh }
        return fresh
    }

    /** токен API (null, если ещё не задан) */
    suspend fun apiToken(): String? =
        context.dataStore.data.first()[Keys.apiToken]

    suspend fun setApiToken(token: String) {
        context.dataStore.edit { it[Keys.apiToken] = token }
    }

    // fromName gets null when no palette has been stored yet, and otherwise the name that
    // setPalette wrote.
    val palette: Flow<Palette> =
        context.dataStore.data.map { Palette.fromName(it[Keys.palette]) }

    // Unset periods fall back to the companion defaults of 5 seconds and 60 minutes, and the
    // setters store any Int as given.
    val recordPeriodSec: Flow<Int> =
        context.dataStore.data.map { it[Keys.recordPeriodSec] ?: DEFAULT_RECORD_PERIOD_SEC }

    val keepScreenOn: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.keepScreenOn] ?: false }

    val uploadPeriodMin: Flow<Int> =
        context.dataStore.data.map { it[Keys.uploadPeriodMin] ?: DEFAULT_UPLOAD_PERIOD_MIN }

    /** идентификатор устройства или null, если ещё не сгенерирован */
    val deviceIdFlow: Flow<String?> = context.dataStore.data.map { it[Keys.deviceId] }

    suspend fun setPalette(p: Palette) {
        context.dataStore.edit { it[Keys.palette] = p.name }
    }

    suspend fun setRecordPeriodSec(v: Int) {
        context.dataStore.edit { it[Keys.recordPeriodSec] = v }
    }

    suspend fun setKeepScreenOn(v: Boolean) {
        context.dataStore.edit { it[Keys.keepScreenOn] = v }
    }

    suspend fun setUploadPeriodMin(v: Int) {
        context.dataStore.edit { it[Keys.uploadPeriodMin] = v }
    }

    /** возвращает существующий или генерирует новый */
    suspend fun deviceId(): String {
        val prefs = context.dataStore.data.first()
        prefs[Keys.deviceId]?.let { return it }
        // Each part is a random value from 0 to 65535 shown as four zero-padded uppercase hex
        // digits, so 255 and 4096 give "JY-00FF-1000".
        val fresh = "JY-%04X-%04X".format(Random.nextInt(0x10000), Random.nextInt(0x10000))
        context.dataStore.edit { it[Keys.deviceId] = fresh }
        return fresh
    }

    companion object {
        const val DEFAULT_RECORD_PERIOD_SEC = 5
        const val DEFAULT_UPLOAD_PERIOD_MIN = 60

        /**
         * Volatile lets a thread see an instance published by another thread without taking the
         * lock.
         */
        @Volatile private var instance: AppSettings? = null
        /**
         * The second null check inside synchronized stops two threads from each building an
         * instance, and applicationContext keeps the singleton from holding a shorter-lived
         * context.
         */
        fun get(context: Context): AppSettings = instance ?: synchronized(this) {
            instance ?: AppSettings(context.applicationContext).also { instance = it }
        }
    }
}
