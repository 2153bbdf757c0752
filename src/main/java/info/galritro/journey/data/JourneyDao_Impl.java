/*
 * Implements JourneyDao on Room over two tables. In trips, a row with a null parentId is top-level
 * and rows pointing at it are its children; track_points rows belong to a trip through tripId.
 * Writes go through CoroutinesRoom.execute, either via the insertion adapters or via shared UPDATE
 * statements that executeShared commits and releases. One-shot reads acquire a pooled
 * RoomSQLiteQuery, map the cursor with readTrips or readTripPoints and release the query at once.
 * Flow reads keep their query, re-run it whenever a listed table changes, and release it only when
 * the callable is finalized. Sync state is kept in the uploaded and deleted/deletedSynced columns,
 * which the mark methods set and unsyncedPoints and pendingDeletions read.
 */
package info.galritro.journey.data;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/** Hand-written equivalent of what room-compiler 2.6.1 generates for {@link JourneyDao}. */
@SuppressWarnings({"unchecked", "deprecation"})
public final class JourneyDao_Impl implements JourneyDao {
    // Every statement and transaction in this class runs against this database, and all adapters
    // and shared statements below are bound to it.
    private final RoomDatabase __db;

    // The insertion adapters supply their INSERT text through createQuery and reuse the compiled
    // statement for each insert; binding order is set in the constructor.
    private final EntityInsertionAdapter<Trip> __insertionAdapterOfTrip;

    private final EntityInsertionAdapter<TrackPoint> __insertionAdapterOfTrackPoint;

    // Each SharedSQLiteStatement holds one compiled UPDATE. acquire hands it out for reuse, and
    // the caller must give it back with release, which executeShared does in every case.
    private final SharedSQLiteStatement __preparedStmtOfRenameTrip;

    private final SharedSQLiteStatement __preparedStmtOfFinishTrip;

    private final SharedSQLiteStatement __preparedStmtOfSoftDeleteTripWithChildren;

    private final SharedSQLiteStatement __preparedStmtOfSetTripUuid;

    private final SharedSQLiteStatement __preparedStmtOfMarkTripPointsUploaded;

    private final SharedSQLiteStatement __preparedStmtOfSetTripShared;

    // Only builds the adapters and statements. Their SQL comes from createQuery when a statement
    // is first acquired.
    public JourneyDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTrip = new EntityInsertionAdapter<Trip>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // Nine placeholders in column order. nullif turns an id of 0 into NULL, so a Trip
                // built with id 0 gets a key chosen by SQLite; any other id is inserted as given.
                // OR ABORT makes a clashing key fail the insert.
                return "INSERT OR ABORT INTO `trips` (`id`,`parentId`,`uuid`,`name`,`startedAt`,`endedAt`,`deleted`,`deletedSynced`,`shared`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final Trip entity) {
                // Bind indexes follow the column list one to one, so reordering the columns means
                // renumbering every bind below.
                statement.bindLong(1, entity.getId());
                // bindLong takes a primitive, so a null Long has to go through bindNull instead of
                // being unboxed.
                if (entity.getParentId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, entity.getParentId());
                }
                statement.bindString(3, entity.getUuid());
                statement.bindString(4, entity.getName());
                statement.bindLong(5, entity.getStartedAt());
                if (entity.getEndedAt() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, entity.getEndedAt());
                }
                // Booleans are stored as 1 or 0; readTrips turns any non-zero value back into
                // true.
                final int _tmp = entity.getDeleted() ? 1 : 0;
                statement.bindLong(7, _tmp);
                final int _tmp_1 = entity.getDeletedSynced() ? 1 : 0;
                statement.bindLong(8, _tmp_1);
                // A null shared value is stored as SQL NULL, the same value setTripShared writes
                // for a null token.
                if (entity.getShared() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getShared());
                }
            }
        };
        this.__insertionAdapterOfTrackPoint = new EntityInsertionAdapter<TrackPoint>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // Fifteen placeholders in column order; as for trips, an id of 0 becomes NULL
                // through nullif.
                return "INSERT OR ABORT INTO `track_points` (`id`,`tripId`,`recordedAt`,`lat`,`lng`,`altitude`,`accuracy`,`speed`,`bearing`,`satellites`,`pitch`,`roll`,`azimuth`,`pressure`,`uploaded`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final TrackPoint entity) {
                // tripId is a non-null long, so every inserted point is tied to exactly one trip
                // id.
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getTripId());
                statement.bindLong(3, entity.getRecordedAt());
                statement.bindDouble(4, entity.getLat());
                statement.bindDouble(5, entity.getLng());
                if (entity.getAltitude() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindDouble(6, entity.getAltitude());
                }
                // Optional float values go through bindFloat, which widens them to double;
                // readTripPoints narrows them back with getFloat.
                bindFloat(statement, 7, entity.getAccuracy());
                bindFloat(statement, 8, entity.getSpeed());
                bindFloat(statement, 9, entity.getBearing());
                // satellites is the only optional integer column and is handled like the nullable
                // longs above.
                if (entity.getSatellites() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, entity.getSatellites());
                }
                bindFloat(statement, 11, entity.getPitch());
                bindFloat(statement, 12, entity.getRoll());
                bindFloat(statement, 13, entity.getAzimuth());
                bindFloat(statement, 14, entity.getPressure());
                // A point inserted with uploaded false is the kind unsyncedPoints returns until
                // markUploaded or markTripPointsUploaded sets it to 1.
                final int _tmp = entity.getUploaded() ? 1 : 0;
                statement.bindLong(15, _tmp);
            }
        };
        this.__preparedStmtOfRenameTrip = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "UPDATE trips SET name = ? WHERE id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfFinishTrip = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "UPDATE trips SET endedAt = ? WHERE id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfSoftDeleteTripWithChildren = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Flags the row itself and its direct children as deleted, and resets
                // deletedSynced to 0 so each flagged row shows up in pendingDeletions again. Rows
                // stay in the table, and their track_points are left unchanged.
                final String _query = "UPDATE trips SET deleted = 1, deletedSynced = 0 WHERE id = ? OR parentId = ?";
                return _query;
            }
        };
        this.__preparedStmtOfSetTripUuid = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "UPDATE trips SET uuid = ? WHERE id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfMarkTripPointsUploaded = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Flags every point of one trip whatever its current value; markUploaded is the
                // per-point form.
                final String _query = "UPDATE track_points SET uploaded = 1 WHERE tripId = ?";
                return _query;
            }
        };
        this.__preparedStmtOfSetTripShared = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "UPDATE trips SET shared = ? WHERE id = ?";
                return _query;
            }
        };
    }

    @Override
    public Object insertTrip(final Trip trip, final Continuation<? super Long> $completion) {
        // true runs the callable on Room's transaction dispatcher; the transaction itself is begun
        // inside the callable.
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            @NonNull
            public Long call() throws Exception {
                __db.beginTransaction();
                try {
                    // Returns the new row id, which for an id of 0 is the key SQLite assigned.
                    final Long _result = __insertionAdapterOfTrip.insertAndReturnId(trip);
                    // Without this call, the endTransaction in finally rolls the insert back,
                    // which is what happens when the insert throws.
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object getTrip(final long id, final Continuation<? super Trip> $completion) {
        // Looks a trip up by id whether or not it is soft-deleted, and yields null when no row has
        // that id.
        final String _sql = "SELECT * FROM trips WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, id);
        // The cancellation signal lets a cancelled coroutine stop the running query. false runs
        // the read on the query dispatcher without a transaction.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Trip>() {
            @Override
            @Nullable
            public Trip call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return readFirstTrip(_cursor);
                } finally {
                    _cursor.close();
                    // The pooled query is released right after this single read and must not be
                    // touched afterwards.
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Flow<Trip> observeTrip(final long id) {
        final String _sql = "SELECT * FROM trips WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, id);
        // Re-runs whenever the trips table changes and emits the row again, or null once it no
        // longer exists. Changes to track_points do not trigger it.
        return CoroutinesRoom.createFlow(__db, false, new String[] {"trips"}, new Callable<Trip>() {
            @Override
            @Nullable
            public Trip call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return readFirstTrip(_cursor);
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The same query serves every re-run, so it goes back to the pool only when this
                // callable is finalized, not after each read.
                _statement.release();
            }
        });
    }

    @Override
    public Flow<List<Trip>> observeTrips() {
        // Top-level, non-deleted trips, newest start first; child rows and soft-deleted rows never
        // appear in this list.
        final String _sql = "SELECT * FROM trips WHERE deleted = 0 AND parentId IS NULL ORDER BY startedAt DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return CoroutinesRoom.createFlow(__db, false, new String[] {"trips"}, new Callable<List<Trip>>() {
            @Override
            @NonNull
            public List<Trip> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return readTrips(_cursor);
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Object getChildren(final long parentId, final Continuation<? super List<Trip>> $completion) {
        // Non-deleted direct children of one trip in start order, oldest first, the reverse of
        // observeTrips.
        final String _sql = "SELECT * FROM trips WHERE parentId = ? AND deleted = 0 ORDER BY startedAt ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, parentId);
        return queryTrips(_statement, $completion);
    }

    @Override
    public Object openJourney(final Continuation<? super Trip> $completion) {
        // Newest top-level trip with no endedAt that is not deleted. If several are open only the
        // latest is returned, and if none is, the result is null.
        final String _sql = "SELECT * FROM trips WHERE parentId IS NULL AND endedAt IS NULL AND deleted = 0 ORDER BY startedAt DESC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return queryFirstTrip(_statement, $completion);
    }

    @Override
    public Object openSegment(final long journeyId, final Continuation<? super Trip> $completion) {
        // Same rule as openJourney, applied among the children of journeyId.
        final String _sql = "SELECT * FROM trips WHERE parentId = ? AND endedAt IS NULL AND deleted = 0 ORDER BY startedAt DESC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, journeyId);
        return queryFirstTrip(_statement, $completion);
    }

    @Override
    public Object renameTrip(final long id, final String name, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                // acquire returns the shared compiled statement; indexes follow the placeholders
                // in its SQL, name first and then id.
                final SupportSQLiteStatement _stmt = __preparedStmtOfRenameTrip.acquire();
                int _argIndex = 1;
                _stmt.bindString(_argIndex, name);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, id);
                // executeShared commits and releases in one call, so _stmt must not be used after
                // this line.
                return executeShared(__preparedStmtOfRenameTrip, _stmt);
            }
        }, $completion);
    }

    @Override
    public Object finishTrip(final long id, final long endedAt, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfFinishTrip.acquire();
                int _argIndex = 1;
                // Once endedAt is set, the row no longer matches openJourney, openSegment or
                // activeTrips.
                _stmt.bindLong(_argIndex, endedAt);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, id);
                return executeShared(__preparedStmtOfFinishTrip, _stmt);
            }
        }, $completion);
    }

    @Override
    public Object softDeleteTripWithChildren(final long id, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfSoftDeleteTripWithChildren.acquire();
                int _argIndex = 1;
                // The same id fills both placeholders: the first matches the row itself, the
                // second its children.
                _stmt.bindLong(_argIndex, id);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, id);
                return executeShared(__preparedStmtOfSoftDeleteTripWithChildren, _stmt);
            }
        }, $completion);
    }

    @Override
    public Object setTripUuid(final long id, final String uuid, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfSetTripUuid.acquire();
                int _argIndex = 1;
                // Replaces the stored uuid of one row. An id that matches no row updates nothing
                // and raises no error.
                _stmt.bindString(_argIndex, uuid);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, id);
                return executeShared(__preparedStmtOfSetTripUuid, _stmt);
            }
        }, $completion);
    }

    @Override
    public Object unsyncedPoints(final int limit, final Continuation<? super List<TrackPoint>> $completion) {
        // Oldest pending points first, across all trips and including points of soft-deleted
        // trips, at most limit rows. In SQLite a negative LIMIT means no upper bound.
        final String _sql = "SELECT * FROM track_points WHERE uploaded = 0 ORDER BY recordedAt LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, limit);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TrackPoint>>() {
            @Override
            @NonNull
            public List<TrackPoint> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Rows are read with the shared TripPoint reader and then copied field by
                    // field into TrackPoint, so both classes must keep the same fields in the same
                    // constructor order.
                    final List<TripPoint> _rows = readTripPoints(_cursor);
                    final List<TrackPoint> _result = new ArrayList<TrackPoint>(_rows.size());
                    for (TripPoint _row : _rows) {
                        _result.add(new TrackPoint(_row.getId(), _row.getTripId(), _row.getRecordedAt(), _row.getLat(), _row.getLng(), _row.getAltitude(), _row.getAccuracy(), _row.getSpeed(), _row.getBearing(), _row.getSatellites(), _row.getPitch(), _row.getRoll(), _row.getAzimuth(), _row.getPressure(), _row.getUploaded()));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object markTripPointsUploaded(final long tripId, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfMarkTripPointsUploaded.acquire();
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, tripId);
                return executeShared(__preparedStmtOfMarkTripPointsUploaded, _stmt);
            }
        }, $completion);
    }

    @Override
    public Object insertPoint(final TrackPoint point, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                // A single-row insert in its own transaction; unlike insertTrip, the new id is not
                // passed back.
                __db.beginTransaction();
                try {
                    __insertionAdapterOfTrackPoint.insert(point);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object getTripPoints(final long tripId, final Continuation<? super List<TripPoint>> $completion) {
        // Every point of the trip whatever its uploaded state, in recording order.
        final String _sql = "SELECT * FROM track_points WHERE tripId = ? ORDER BY recordedAt";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, tripId);
        return queryTripPoints(_statement, $completion);
    }

    @Override
    public Flow<List<TripPoint>> observeTripPoints(final long tripId) {
        final String _sql = "SELECT * FROM track_points WHERE tripId = ? ORDER BY recordedAt";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, tripId);
        // Re-emits only when track_points changes.
        return observeTripPoints(_statement, new String[] {"track_points"});
    }

    @Override
    public Flow<List<TripPoint>> observePointsInRange(final long journeyId, final long from, final long to) {
        // Points of the journey row and of each row whose parentId is journeyId, with recordedAt
        // inclusive at both ends. For example, from = 1000 and to = 2000 keeps points at 1000 and
        // 2000 and drops one at 2001; from greater than to gives an empty list. Soft-deleted
        // children are not filtered out.
        final String _sql = "SELECT * FROM track_points WHERE tripId IN (SELECT id FROM trips WHERE id = ? OR parentId = ?) AND recordedAt BETWEEN ? AND ? ORDER BY recordedAt";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
        _statement.bindLong(1, journeyId);
        _statement.bindLong(2, journeyId);
        _statement.bindLong(3, from);
        _statement.bindLong(4, to);
        // trips is watched as well because the subquery reads it, so inserting a child trip also
        // re-runs the query.
        return observeTripPoints(_statement, new String[] {"track_points", "trips"});
    }

    @Override
    public Object getPointsInRange(final long journeyId, final long from, final long to, final Continuation<? super List<TripPoint>> $completion) {
        final String _sql = "SELECT * FROM track_points WHERE tripId IN (SELECT id FROM trips WHERE id = ? OR parentId = ?) AND recordedAt BETWEEN ? AND ? ORDER BY recordedAt";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
        _statement.bindLong(1, journeyId);
        _statement.bindLong(2, journeyId);
        _statement.bindLong(3, from);
        _statement.bindLong(4, to);
        // One-shot form of observePointsInRange with the same SQL and bindings.
        return queryTripPoints(_statement, $completion);
    }

    @Override
    public Object setTripShared(final long id, final String token, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfSetTripShared.acquire();
                int _argIndex = 1;
                // A null token clears shared to SQL NULL; any other string is stored as given.
                if (token == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindString(_argIndex, token);
                }
                _argIndex = 2;
                _stmt.bindLong(_argIndex, id);
                return executeShared(__preparedStmtOfSetTripShared, _stmt);
            }
        }, $completion);
    }

    @Override
    public Object markDeletionsSynced(final List<Long> ids, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                // The IN list gets one placeholder per id at call time, so this statement is
                // compiled fresh instead of using a shared one. For ids [4, 7] the SQL ends in IN
                // (?,?), with 4 and 7 bound to indexes 1 and 2.
                final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                _stringBuilder.append("UPDATE trips SET deletedSynced = 1 WHERE id IN (");
                final int _inputSize = ids.size();
                StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
                _stringBuilder.append(")");
                final String _sql = _stringBuilder.toString();
                final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
                int _argIndex = 1;
                // Ids are unboxed to long while binding, so the list must not contain null.
                for (long _item : ids) {
                    _stmt.bindLong(_argIndex, _item);
                    _argIndex++;
                }
                // The update has its own transaction, so either every listed row gets
                // deletedSynced = 1 or none does.
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object tripsByIds(final List<Long> ids, final Continuation<? super List<Trip>> $completion) {
        // Same placeholder expansion as markDeletionsSynced, but into a pooled query sized to the
        // id count. Soft-deleted rows are dropped, so the result can be shorter than ids, and with
        // no ORDER BY the row order is not tied to the order of ids.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM trips WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") AND deleted = 0");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (long _item : ids) {
            _statement.bindLong(_argIndex, _item);
            _argIndex++;
        }
        return queryTrips(_statement, $completion);
    }

    @Override
    public Object markUploaded(final List<Long> ids, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                // Flags the listed point ids. Rows that are already uploaded stay at 1, and ids
                // with no row are ignored.
                final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                _stringBuilder.append("UPDATE track_points SET uploaded = 1 WHERE id IN (");
                final int _inputSize = ids.size();
                StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
                _stringBuilder.append(")");
                final String _sql = _stringBuilder.toString();
                final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
                int _argIndex = 1;
                for (long _item : ids) {
                    _stmt.bindLong(_argIndex, _item);
                    _argIndex++;
                }
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object pointCount(final long tripId, final Continuation<? super Integer> $completion) {
        // Counts every point of the trip, uploaded or not.
        final String _sql = "SELECT COUNT(*) FROM track_points WHERE tripId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, tripId);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            @NonNull
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Integer _result;
                    // COUNT(*) yields one row even for a trip with no points, so the 0 fallback
                    // covers only a cursor that somehow has no row.
                    if (_cursor.moveToFirst()) {
                        final int _tmp;
                        _tmp = _cursor.getInt(0);
                        _result = _tmp;
                    } else {
                        _result = 0;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object pendingDeletions(final Continuation<? super List<Trip>> $completion) {
        // Rows flagged by softDeleteTripWithChildren whose deletion markDeletionsSynced has not
        // confirmed yet. Children flagged with their parent appear as separate rows.
        final String _sql = "SELECT * FROM trips WHERE deleted = 1 AND deletedSynced = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return queryTrips(_statement, $completion);
    }

    @Override
    public Flow<List<TripWithStats>> observeTripStats() {
        // Every non-deleted trip, top-level and child alike, with its number of points. The
        // subquery counts points per tripId, and the LEFT JOIN keeps trips that have none, where
        // IFNULL turns the missing count into 0. A trip with 3 points gets 3, and a trip with none
        // gets 0.
        final String _sql = "\n"
                        + "        SELECT t.*, IFNULL(p.c, 0) AS pointCount\n"
                        + "        FROM trips t\n"
                        + "        LEFT JOIN (SELECT tripId, COUNT(*) AS c FROM track_points GROUP BY tripId) p ON p.tripId = t.id\n"
                        + "        WHERE t.deleted = 0\n"
                        + "        ORDER BY t.startedAt DESC\n"
                        + "    ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Watches both tables, since rows change with trips and counts change with track_points.
        return CoroutinesRoom.createFlow(__db, false, new String[] {"trips", "track_points"}, new Callable<List<TripWithStats>>() {
            @Override
            @NonNull
            public List<TripWithStats> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // readTrips finds columns by name, so the extra pointCount column does not
                    // disturb it, but it leaves the cursor past the last row.
                    final List<Trip> _trips = readTrips(_cursor);
                    final int _cursorIndexOfPointCount = CursorUtil.getColumnIndexOrThrow(_cursor, "pointCount");
                    final List<TripWithStats> _result = new ArrayList<TripWithStats>(_trips.size());
                    // Rewinding to before the first row lets moveToNext walk the same rows again
                    // in the same order, so the n-th count pairs with the n-th trip from
                    // readTrips.
                    _cursor.moveToPosition(-1);
                    for (Trip _tmpTrip : _trips) {
                        _cursor.moveToNext();
                        final int _tmpPointCount = _cursor.getInt(_cursorIndexOfPointCount);
                        _result.add(new TripWithStats(_tmpTrip, _tmpPointCount));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Object activeTrips(final Continuation<? super List<Trip>> $completion) {
        // Unfinished, non-deleted trips at any level, newest first, so an open top-level trip and
        // its open child both appear.
        final String _sql = "SELECT * FROM trips WHERE endedAt IS NULL AND deleted = 0 ORDER BY startedAt DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return queryTrips(_statement, $completion);
    }

    @Override
    public Flow<List<LatLngRow>> observeTrack(final long tripId) {
        // Only coordinates are selected, in recording order, so each re-run reads two columns per
        // point.
        final String _sql = "\n"
                        + "        SELECT lat, lng FROM track_points\n"
                        + "        WHERE tripId = ?\n"
                        + "        ORDER BY recordedAt\n"
                        + "    ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, tripId);
        return CoroutinesRoom.createFlow(__db, false, new String[] {"track_points"}, new Callable<List<LatLngRow>>() {
            @Override
            @NonNull
            public List<LatLngRow> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Fixed indexes match the order of lat and lng in the SELECT list; reordering
                    // that list would swap them.
                    final int _cursorIndexOfLat = 0;
                    final int _cursorIndexOfLng = 1;
                    final List<LatLngRow> _result = new ArrayList<LatLngRow>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final double _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
                        final double _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
                        _result.add(new LatLngRow(_tmpLat, _tmpLng));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    // Runs the acquired UPDATE in a transaction and always hands the statement back to its
    // SharedSQLiteStatement, also when the update throws. The inner finally ends the transaction
    // before the outer one releases, so the statement is never returned while still in use.
    // Returns Unit to serve as the Callable result.
    private Unit executeShared(final SharedSQLiteStatement _shared, final SupportSQLiteStatement _stmt) {
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                __db.endTransaction();
            }
        } finally {
            _shared.release(_stmt);
        }
    }

    // Common path for one-shot trip list reads: it runs on the query dispatcher with a
    // cancellation signal, maps all rows with readTrips, and releases the query after its single
    // use. No rows give an empty list.
    private Object queryTrips(final RoomSQLiteQuery _statement, final Continuation<? super List<Trip>> $completion) {
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Trip>>() {
            @Override
            @NonNull
            public List<Trip> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return readTrips(_cursor);
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // Same as queryTrips but yields only the first mapped row, or null when there is none.
    private Object queryFirstTrip(final RoomSQLiteQuery _statement, final Continuation<? super Trip> $completion) {
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Trip>() {
            @Override
            @Nullable
            public Trip call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return readFirstTrip(_cursor);
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // One-shot point reads through readTripPoints, releasing the query after use; no rows give an
    // empty list.
    private Object queryTripPoints(final RoomSQLiteQuery _statement, final Continuation<? super List<TripPoint>> $completion) {
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TripPoint>>() {
            @Override
            @NonNull
            public List<TripPoint> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return readTripPoints(_cursor);
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    // The Flow re-reads the points whenever any table in _tables changes, so callers must list
    // every table their SQL reads.
    private Flow<List<TripPoint>> observeTripPoints(final RoomSQLiteQuery _statement, final String[] _tables) {
        return CoroutinesRoom.createFlow(__db, false, _tables, new Callable<List<TripPoint>>() {
            @Override
            @NonNull
            public List<TripPoint> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return readTripPoints(_cursor);
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    // Maps every row and keeps the first. Callers here filter by id or use LIMIT 1.
    @Nullable
    private static Trip readFirstTrip(final Cursor _cursor) {
        final List<Trip> _trips = readTrips(_cursor);
        return _trips.isEmpty() ? null : _trips.get(0);
    }

    // Column indexes are looked up once by name and throw if a column is missing. Each row then
    // becomes a Trip, with NULL parentId, endedAt and shared mapped to null and integer flags
    // mapped to booleans.
    private static List<Trip> readTrips(final Cursor _cursor) {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
        final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
        final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAt");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
        final int _cursorIndexOfDeletedSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedSynced");
        final int _cursorIndexOfShared = CursorUtil.getColumnIndexOrThrow(_cursor, "shared");
        final List<Trip> _result = new ArrayList<Trip>(_cursor.getCount());
        while (_cursor.moveToNext()) {
            final long _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Long _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
                _tmpParentId = null;
            } else {
                _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
            }
            final String _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpName = _cursor.getString(_cursorIndexOfName);
            final long _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final Long _tmpEndedAt;
            if (_cursor.isNull(_cursorIndexOfEndedAt)) {
                _tmpEndedAt = null;
            } else {
                _tmpEndedAt = _cursor.getLong(_cursorIndexOfEndedAt);
            }
            final boolean _tmpDeleted = _cursor.getInt(_cursorIndexOfDeleted) != 0;
            final boolean _tmpDeletedSynced = _cursor.getInt(_cursorIndexOfDeletedSynced) != 0;
            final String _tmpShared;
            if (_cursor.isNull(_cursorIndexOfShared)) {
                _tmpShared = null;
            } else {
                _tmpShared = _cursor.getString(_cursorIndexOfShared);
            }
            _result.add(new Trip(_tmpId, _tmpParentId, _tmpUuid, _tmpName, _tmpStartedAt, _tmpEndedAt, _tmpDeleted, _tmpDeletedSynced, _tmpShared));
        }
        return _result;
    }

    // Same scheme for points. Optional numeric columns are checked with isNull first because the
    // cursor getters return primitives and cannot give null. uploaded becomes true for any
    // non-zero value.
    private static List<TripPoint> readTripPoints(final Cursor _cursor) {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfTripId = CursorUtil.getColumnIndexOrThrow(_cursor, "tripId");
        final int _cursorIndexOfRecordedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "recordedAt");
        final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
        final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
        final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
        final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
        final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
        final int _cursorIndexOfBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "bearing");
        final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
        final int _cursorIndexOfPitch = CursorUtil.getColumnIndexOrThrow(_cursor, "pitch");
        final int _cursorIndexOfRoll = CursorUtil.getColumnIndexOrThrow(_cursor, "roll");
        final int _cursorIndexOfAzimuth = CursorUtil.getColumnIndexOrThrow(_cursor, "azimuth");
        final int _cursorIndexOfPressure = CursorUtil.getColumnIndexOrThrow(_cursor, "pressure");
        final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded");
        final List<TripPoint> _result = new ArrayList<TripPoint>(_cursor.getCount());
        while (_cursor.moveToNext()) {
            final long _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTripId = _cursor.getLong(_cursorIndexOfTripId);
            final long _tmpRecordedAt = _cursor.getLong(_cursorIndexOfRecordedAt);
            final double _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            final double _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            final Double _tmpAltitude;
            if (_cursor.isNull(_cursorIndexOfAltitude)) {
                _tmpAltitude = null;
            } else {
                _tmpAltitude = _cursor.getDouble(_cursorIndexOfAltitude);
            }
            final Float _tmpAccuracy = getFloatOrNull(_cursor, _cursorIndexOfAccuracy);
            final Float _tmpSpeed = getFloatOrNull(_cursor, _cursorIndexOfSpeed);
            final Float _tmpBearing = getFloatOrNull(_cursor, _cursorIndexOfBearing);
            final Integer _tmpSatellites;
            if (_cursor.isNull(_cursorIndexOfSatellites)) {
                _tmpSatellites = null;
            } else {
                _tmpSatellites = _cursor.getInt(_cursorIndexOfSatellites);
            }
            final Float _tmpPitch = getFloatOrNull(_cursor, _cursorIndexOfPitch);
            final Float _tmpRoll = getFloatOrNull(_cursor, _cursorIndexOfRoll);
            final Float _tmpAzimuth = getFloatOrNull(_cursor, _cursorIndexOfAzimuth);
            final Float _tmpPressure = getFloatOrNull(_cursor, _cursorIndexOfPressure);
            final boolean _tmpUploaded = _cursor.getInt(_cursorIndexOfUploaded) != 0;
            _result.add(new TripPoint(_tmpId, _tmpTripId, _tmpRecordedAt, _tmpLat, _tmpLng, _tmpAltitude, _tmpAccuracy, _tmpSpeed, _tmpBearing, _tmpSatellites, _tmpPitch, _tmpRoll, _tmpAzimuth, _tmpPressure, _tmpUploaded));
        }
        return _result;
    }

    @Nullable
    private static Float getFloatOrNull(final Cursor _cursor, final int _index) {
        // NULL maps to null rather than to a number.
        return _cursor.isNull(_index) ? null : _cursor.getFloat(_index);
    }

    // SupportSQLiteStatement has no float binder, so values are widened through bindDouble; null
    // becomes SQL NULL.
    private static void bindFloat(final SupportSQLiteStatement statement, final int index, @Nullable final Float value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindDouble(index, value);
        }
    }

    // No type converters are needed, since every column maps to a primitive, a string or a boxed
    // number.
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
