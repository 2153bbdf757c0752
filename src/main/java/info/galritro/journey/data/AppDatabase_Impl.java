/*
 * Builds the Room database behind AppDatabase. createOpenHelper wraps a RoomOpenHelper whose
 * delegate creates, drops and validates the trips and track_points tables. When the database
 * opens, the delegate stores the handle in mDatabase and initialises the invalidation tracker,
 * which createInvalidationTracker sets to watch both tables. The one DAO is created lazily in
 * dao() and cached in a volatile field. clearAllTables empties both tables in one transaction,
 * then checkpoints the log and vacuums.
 */
package info.galritro.journey.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of {@link AppDatabase}. Keep it in sync with the entity
 * definitions of the trips and track_points tables.
 */
@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {

    /**
     * Cached DAO, volatile so that a thread taking the unlocked fast path in dao() sees a fully
     * built instance once another thread has stored it.
     */
    private volatile JourneyDao _journeyDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Delegate(4) passes the schema version, and the first hash string after the delegate is
        // the identity hash, which must equal the one createAllTables writes into
        // room_master_table.
        final SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // trips has no foreign keys or indices, and parentId, endedAt and shared are its
                // only nullable columns; onValidateSchema expects exactly this shape.
                db.execSQL("CREATE TABLE IF NOT EXISTS `trips` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parentId` INTEGER, `uuid` TEXT NOT NULL, `name` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `deleted` INTEGER NOT NULL, `deletedSynced` INTEGER NOT NULL, `shared` TEXT)");
                // tripId is a plain NOT NULL integer with no foreign key, so SQLite itself does
                // not tie a point to a trips row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `track_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tripId` INTEGER NOT NULL, `recordedAt` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `altitude` REAL, `accuracy` REAL, `speed` REAL, `bearing` REAL, `satellites` INTEGER, `pitch` REAL, `roll` REAL, `azimuth` REAL, `pressure` REAL, `uploaded` INTEGER NOT NULL)");
                // This index must match the single Index that onValidateSchema expects for
                // track_points, or a freshly created database fails validation.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_track_points_tripId` ON `track_points` (`tripId`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Room compares this stored hash with the identity hash given to RoomOpenHelper on
                // later opens, and a mismatch makes the open fail.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '681a326cb39e3f70b428113a8675d825')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // room_master_table is not dropped; the INSERT OR REPLACE in createAllTables
                // overwrites its single row when the tables are created again.
                db.execSQL("DROP TABLE IF EXISTS `trips`");
                db.execSQL("DROP TABLE IF EXISTS `track_points`");
                // The field is read once into a local so the loop walks one list; null means no
                // callbacks were registered.
                List<? extends RoomDatabase.Callback> callbacks = mCallbacks;
                if (callbacks != null) {
                    for (RoomDatabase.Callback cb : callbacks) {
                        cb.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                List<? extends RoomDatabase.Callback> callbacks = mCallbacks;
                if (callbacks != null) {
                    for (RoomDatabase.Callback cb : callbacks) {
                        cb.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The handle is stored first, so the tracker setup and the onOpen callbacks that
                // follow run against an open database held by this instance.
                mDatabase = db;
                // Sets up the tracker on this connection so later writes to trips or track_points
                // can be reported to observers.
                internalInitInvalidationTracker(db);
                List<? extends RoomDatabase.Callback> callbacks = mCallbacks;
                if (callbacks != null) {
                    for (RoomDatabase.Callback cb : callbacks) {
                        cb.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Runs before any migration step to remove Room's FTS sync triggers; onPostMigrate
                // has nothing to restore, since neither table here is an FTS table.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {}

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Expected description of trips. Each Column gives name, type, NOT NULL flag,
                // primary-key position (1 for id, 0 for the rest) and default value (none).
                final HashMap<String, TableInfo.Column> columns = new HashMap<String, TableInfo.Column>(9);
                columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("parentId", new TableInfo.Column("parentId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("startedAt", new TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("endedAt", new TableInfo.Column("endedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("deletedSynced", new TableInfo.Column("deletedSynced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("shared", new TableInfo.Column("shared", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> indices = new HashSet<TableInfo.Index>(0);
                final TableInfo info = new TableInfo("trips", columns, foreignKeys, indices);
                final TableInfo existing = TableInfo.read(db, "trips");
                // Any difference in columns, types, nullability, key position or indices fails
                // validation. The message prints expected and found table info so the drift can be
                // located, and track_points is not checked when trips already fails.
                if (!info.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(false,
                            "trips(info.galritro.journey.data.Trip).\n"
                                    + " Expected:\n" + info + "\n"
                                    + " Found:\n" + existing);
                }
                // Same check for track_points: 15 columns, of which id, tripId, recordedAt, lat,
                // lng and uploaded are NOT NULL.
                final HashMap<String, TableInfo.Column> tpColumns = new HashMap<String, TableInfo.Column>(15);
                tpColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                tpColumns.put("tripId", new TableInfo.Column("tripId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                tpColumns.put("recordedAt", new TableInfo.Column("recordedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                tpColumns.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                tpColumns.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                tpColumns.put("altitude", new TableInfo.Column("altitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                tpColumns.put("accuracy", new TableInfo.Column("accuracy", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                tpColumns.put("speed", new TableInfo.Column("speed", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                tpColumns.put("bearing", new TableInfo.Column("bearing", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                tpColumns.put("satellites", new TableInfo.Column("satellites", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                tpColumns.put("pitch", new TableInfo.Column("pitch", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                tpColumns.put("roll", new TableInfo.Column("roll", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                tpColumns.put("azimuth", new TableInfo.Column("azimuth", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                tpColumns.put("pressure", new TableInfo.Column("pressure", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                tpColumns.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> tpForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> tpIndices = new HashSet<TableInfo.Index>(1);
                // Non-unique index over tripId alone, ascending; its name and column must match
                // the CREATE INDEX statement in createAllTables.
                tpIndices.add(new TableInfo.Index("index_track_points_tripId", false, Arrays.asList("tripId"), Arrays.asList("ASC")));
                final TableInfo tpInfo = new TableInfo("track_points", tpColumns, tpForeignKeys, tpIndices);
                final TableInfo tpExisting = TableInfo.read(db, "track_points");
                if (!tpInfo.equals(tpExisting)) {
                    return new RoomOpenHelper.ValidationResult(false,
                            "track_points(info.galritro.journey.data.TrackPoint).\n"
                                    + " Expected:\n" + tpInfo + "\n"
                                    + " Found:\n" + tpExisting);
                }
                // Reached only when both tables match their expected descriptions.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "681a326cb39e3f70b428113a8675d825", "a624b816d82ff4326ef84f422857b4f0");

        // The database file named in the configuration is opened through the factory it supplies,
        // with the RoomOpenHelper above as the callback.
        final SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(callback)
                .build();
        return config.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables or views, so both maps are empty and only trips and
        // track_points are observed.
        final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "trips", "track_points");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, since the deletes, checkpoint and VACUUM below
        // block on disk I/O.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both DELETEs share one transaction. If either throws, setTransactionSuccessful is
            // skipped and endTransaction rolls both back.
            super.beginTransaction();
            db.execSQL("DELETE FROM `trips`");
            db.execSQL("DELETE FROM `track_points`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally, even after a failure: a FULL checkpoint moves the write-ahead log
            // into the main file, and the cursor is closed at once because its rows are not
            // needed.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction
            // is still open, as happens if the one just ended was nested.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps the DAO class to the type converters its implementation reports, so Room can check
        // they were supplied.
        final HashMap<Class<?>, List<Class<?>>> map = new HashMap<Class<?>, List<Class<?>>>();
        map.put(JourneyDao.class, JourneyDao_Impl.getRequiredConverters());
        return map;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs are required, and getAutoMigrations below returns an empty list.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<Migration>();
    }

    @Override
    public JourneyDao dao() {
        // Double-checked locking: the fast path skips the lock once the DAO exists. The second
        // null check inside synchronized ensures only one JourneyDao_Impl is built when two
        // threads miss the fast path together.
        if (_journeyDao != null) {
            return _journeyDao;
        }
        synchronized (this) {
            if (_journeyDao == null) {
                _journeyDao = new JourneyDao_Impl(this);
            }
            return _journeyDao;
        }
    }
}
