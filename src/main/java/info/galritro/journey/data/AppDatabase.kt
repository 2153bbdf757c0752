/*
 * Builds the Room database that holds trips and track points, and hands out one shared instance
 * per process. The schema is at version 4. Files from versions 1 to 3 are brought forward one step
 * at a time by the three migrations, which add trips columns with defaults so that existing rows
 * stay valid.
 */
package info.galritro.journey.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [Trip::class, TrackPoint::class],
    version = 4
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): JourneyDao

    companion object {
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE trips ADD COLUMN uuid TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Room stores Trip's Boolean flags as 0/1 integers, so old rows start out as not
                // deleted and not synced.
                db.execSQL("ALTER TABLE trips ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE trips ADD COLUMN deletedSynced INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE trips ADD COLUMN shared TEXT")
                // Version 4's schema validation expects this index; older files may lack it.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_track_points_tripId` ON `track_points` (`tripId`)")
            }
        }

        @Volatile private var instance: AppDatabase? = null

        /**
         * The volatile read skips the lock once the database is built. The second check inside
         * synchronized stops two threads from each building one. Using applicationContext keeps an
         * activity from being held by the singleton.
         */
        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "journey.db"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                    .build()
                    .also { instance = it }
            }
    }
}
