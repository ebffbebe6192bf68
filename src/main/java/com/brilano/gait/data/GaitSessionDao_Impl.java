/*
 * Stores and reads gait recording sessions in the `gait_sessions` table through Room's SQLite
 * layer, implementing the GaitSessionDao contract. Writes are suspend calls: each is handed to
 * CoroutinesRoom.execute and runs its statement inside its own database transaction. Reads come in
 * two kinds: Flows that Room re-runs whenever `gait_sessions` changes, and one-shot suspend
 * queries. Every read maps cursor rows to GaitSession by column name, through one 35-column layout
 * shared with the insert and update statements. The `deletedAtMs` column acts as a soft-delete
 * marker: 0 means live, a positive value means trashed, and the trash, restore and purge methods
 * move rows between those states. The upload columns track a session's sync state, which
 * updateUploadState, markUploaded and markInfoChangedSinceUpload change.
 */
package com.brilano.gait.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Holds one insertion adapter, one update adapter and eight reusable write statements, all built
 * once in the constructor against the same database. Read queries are not cached here; each read
 * method acquires a fresh RoomSQLiteQuery when it is called.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GaitSessionDao_Impl implements GaitSessionDao {
  // Database every adapter, statement, transaction and query in this class goes through; the
  // statements are tied to it in the constructor, so one instance serves one database.
  private final RoomDatabase __db;

  // Builds and binds the single-row INSERT used by insertSession. Its column order must match the
  // bind indexes below one for one.
  private final EntityInsertionAdapter<GaitSession> __insertionAdapterOfGaitSession;

  // Builds and binds the full-row UPDATE, keyed on `id`, used by updateSession.
  private final EntityDeletionOrUpdateAdapter<GaitSession> __updateAdapterOfGaitSession;

  // Reusable statement that stamps a row as trashed with a caller-given time; acquired and
  // released per call in trashSession.
  private final SharedSQLiteStatement __preparedStmtOfTrashSession;

  // Reusable statement that clears the trash marker of one row back to 0, so the row is live
  // again.
  private final SharedSQLiteStatement __preparedStmtOfRestoreSession;

  // Reusable statement that removes one row for good, whether or not it is trashed.
  private final SharedSQLiteStatement __preparedStmtOfDeleteSession;

  // Reusable statement that purges every trashed row in one go.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllTrashed;

  // Reusable statement that empties the whole table, live and trashed rows alike.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Reusable statement that writes an upload state code and error text for one row.
  private final SharedSQLiteStatement __preparedStmtOfUpdateUploadState;

  // Reusable statement that records a finished upload and resets the related sync fields in one
  // update.
  private final SharedSQLiteStatement __preparedStmtOfMarkUploaded;

  // Reusable statement that flags one row as edited after its last upload.
  private final SharedSQLiteStatement __preparedStmtOfMarkInfoChangedSinceUpload;

  // Wires every adapter and shared statement to the given database up front. SQL text is only
  // supplied through createQuery, so statements are compiled when first used, not here.
  public GaitSessionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGaitSession = new EntityInsertionAdapter<GaitSession>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The id placeholder is wrapped in nullif(?, 0): an entity whose id is 0 sends NULL, which
        // leaves the key for the database to assign, while any nonzero id is written as given. OR
        // ABORT makes a clash with an existing id (or any other constraint failure) abort the
        // statement and surface as an exception from insertSession.
        return "INSERT OR ABORT INTO `gait_sessions` (`id`,`startTimeMs`,`endTimeMs`,`durationSeconds`,`totalSteps`,`averageCadence`,`averageStepLength`,`averageSpeed`,`stepVariability`,`turnCount`,`gaitScore`,`userHeightCm`,`validDurationSeconds`,`walkingSeconds`,`seriesJson`,`eventsJson`,`freezeEpisodeCount`,`userName`,`gender`,`age`,`healthStatus`,`conditionNote`,`phonePosition`,`rawCsvName`,`note`,`userNote`,`activityNote`,`deletedAtMs`,`sharedAtMs`,`uploadState`,`uploadedAtMs`,`remoteKey`,`uploadError`,`uploadVersion`,`infoChangedSinceUpload`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GaitSession entity) {
        // Bind indexes are 1-based and follow the column list of the INSERT exactly; inserting or
        // removing a column means renumbering every bind after it, or values land in the wrong
        // columns.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getStartTimeMs());
        statement.bindLong(3, entity.getEndTimeMs());
        statement.bindLong(4, entity.getDurationSeconds());
        statement.bindLong(5, entity.getTotalSteps());
        statement.bindDouble(6, entity.getAverageCadence());
        statement.bindDouble(7, entity.getAverageStepLength());
        statement.bindDouble(8, entity.getAverageSpeed());
        statement.bindDouble(9, entity.getStepVariability());
        statement.bindLong(10, entity.getTurnCount());
        statement.bindDouble(11, entity.getGaitScore());
        // The height getter's value is bound as a double; reads later take it back with getFloat,
        // so it round-trips as a float.
        statement.bindDouble(12, entity.getUserHeightCm());
        statement.bindLong(13, entity.getValidDurationSeconds());
        statement.bindLong(14, entity.getWalkingSeconds());
        statement.bindString(15, entity.getSeriesJson());
        statement.bindString(16, entity.getEventsJson());
        statement.bindLong(17, entity.getFreezeEpisodeCount());
        statement.bindString(18, entity.getUserName());
        statement.bindString(19, entity.getGender());
        statement.bindLong(20, entity.getAge());
        statement.bindString(21, entity.getHealthStatus());
        statement.bindString(22, entity.getConditionNote());
        statement.bindString(23, entity.getPhonePosition());
        statement.bindString(24, entity.getRawCsvName());
        statement.bindString(25, entity.getNote());
        statement.bindString(26, entity.getUserNote());
        statement.bindString(27, entity.getActivityNote());
        // A value of 0 here stores the row as live; a positive timestamp stores it as already
        // trashed, so it would skip the live lists at once.
        statement.bindLong(28, entity.getDeletedAtMs());
        statement.bindLong(29, entity.getSharedAtMs());
        statement.bindLong(30, entity.getUploadState());
        statement.bindLong(31, entity.getUploadedAtMs());
        statement.bindString(32, entity.getRemoteKey());
        statement.bindString(33, entity.getUploadError());
        statement.bindLong(34, entity.getUploadVersion());
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false; reads
        // treat any nonzero value as true.
        final int _tmp = entity.getInfoChangedSinceUpload() ? 1 : 0;
        statement.bindLong(35, _tmp);
      }
    };
    this.__updateAdapterOfGaitSession = new EntityDeletionOrUpdateAdapter<GaitSession>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sets every column, `id` included, from the entity and matches the row on the same id
        // through a 36th placeholder. With no matching row nothing changes, and OR ABORT turns a
        // constraint failure into an exception.
        return "UPDATE OR ABORT `gait_sessions` SET `id` = ?,`startTimeMs` = ?,`endTimeMs` = ?,`durationSeconds` = ?,`totalSteps` = ?,`averageCadence` = ?,`averageStepLength` = ?,`averageSpeed` = ?,`stepVariability` = ?,`turnCount` = ?,`gaitScore` = ?,`userHeightCm` = ?,`validDurationSeconds` = ?,`walkingSeconds` = ?,`seriesJson` = ?,`eventsJson` = ?,`freezeEpisodeCount` = ?,`userName` = ?,`gender` = ?,`age` = ?,`healthStatus` = ?,`conditionNote` = ?,`phonePosition` = ?,`rawCsvName` = ?,`note` = ?,`userNote` = ?,`activityNote` = ?,`deletedAtMs` = ?,`sharedAtMs` = ?,`uploadState` = ?,`uploadedAtMs` = ?,`remoteKey` = ?,`uploadError` = ?,`uploadVersion` = ?,`infoChangedSinceUpload` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GaitSession entity) {
        // Same 1 to 35 order as the insert binds; index 1 rewrites `id` with the value it already
        // has.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getStartTimeMs());
        statement.bindLong(3, entity.getEndTimeMs());
        statement.bindLong(4, entity.getDurationSeconds());
        statement.bindLong(5, entity.getTotalSteps());
        statement.bindDouble(6, entity.getAverageCadence());
        statement.bindDouble(7, entity.getAverageStepLength());
        statement.bindDouble(8, entity.getAverageSpeed());
        statement.bindDouble(9, entity.getStepVariability());
        statement.bindLong(10, entity.getTurnCount());
        statement.bindDouble(11, entity.getGaitScore());
        statement.bindDouble(12, entity.getUserHeightCm());
        statement.bindLong(13, entity.getValidDurationSeconds());
        statement.bindLong(14, entity.getWalkingSeconds());
        statement.bindString(15, entity.getSeriesJson());
        statement.bindString(16, entity.getEventsJson());
        statement.bindLong(17, entity.getFreezeEpisodeCount());
        statement.bindString(18, entity.getUserName());
        statement.bindString(19, entity.getGender());
        statement.bindLong(20, entity.getAge());
        statement.bindString(21, entity.getHealthStatus());
        statement.bindString(22, entity.getConditionNote());
        statement.bindString(23, entity.getPhonePosition());
        statement.bindString(24, entity.getRawCsvName());
        statement.bindString(25, entity.getNote());
        statement.bindString(26, entity.getUserNote());
        statement.bindString(27, entity.getActivityNote());
        statement.bindLong(28, entity.getDeletedAtMs());
        statement.bindLong(29, entity.getSharedAtMs());
        statement.bindLong(30, entity.getUploadState());
        statement.bindLong(31, entity.getUploadedAtMs());
        statement.bindString(32, entity.getRemoteKey());
        statement.bindString(33, entity.getUploadError());
        statement.bindLong(34, entity.getUploadVersion());
        final int _tmp = entity.getInfoChangedSinceUpload() ? 1 : 0;
        statement.bindLong(35, _tmp);
        // Index 36 feeds the WHERE clause; it reuses getId, so an update can never move a row to a
        // different id.
        statement.bindLong(36, entity.getId());
      }
    };
    this.__preparedStmtOfTrashSession = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholder 1 is the trash time and placeholder 2 the row id, the order trashSession
        // binds them in.
        final String _query = "UPDATE gait_sessions SET deletedAtMs = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRestoreSession = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Writing 0 puts the row back into the live queries, which select deletedAtMs = 0.
        final String _query = "UPDATE gait_sessions SET deletedAtMs = 0 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSession = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // A hard delete: the row is gone from both live and trashed lists and cannot be restored.
        final String _query = "DELETE FROM gait_sessions WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllTrashed = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only rows with a positive trash time are purged; live rows (0) are kept.
        final String _query = "DELETE FROM gait_sessions WHERE deletedAtMs > 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause, so every row goes, trashed or not.
        final String _query = "DELETE FROM gait_sessions";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUploadState = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholders bind in order: state, error text, then id.
        final String _query = "UPDATE gait_sessions SET uploadState = ?, uploadError = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkUploaded = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // State 2 is written inline, and the same update clears the error to an empty string and
        // resets infoChangedSinceUpload to 0, so a successful upload leaves no stale error and no
        // pending-change flag. Placeholders: upload time, remote key, version, id.
        final String _query = "UPDATE gait_sessions SET uploadState = 2, uploadedAtMs = ?, remoteKey = ?, uploadError = '', uploadVersion = ?, infoChangedSinceUpload = 0 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkInfoChangedSinceUpload = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only raises the flag; markUploaded is the only method here that lowers it again.
        final String _query = "UPDATE gait_sessions SET infoChangedSinceUpload = 1 WHERE id = ?";
        return _query;
      }
    };
  }

  // Inserts one session and resumes the caller with the new row's rowid. The true argument marks
  // this as a transactional call for CoroutinesRoom.execute, and the callable also opens its own
  // transaction around the insert.
  @Override
  public Object insertSession(final GaitSession session, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The transaction commits only if setTransactionSuccessful is reached; an exception from
        // the insert skips it, so endTransaction rolls the insert back.
        __db.beginTransaction();
        try {
          // insertAndReturnId runs the INSERT through the adapter and returns the rowid of the
          // inserted row.
          final Long _result = __insertionAdapterOfGaitSession.insertAndReturnId(session);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Runs on every path, so the transaction is always closed, whether it commits or rolls
          // back.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Rewrites every column of the row whose id matches the session's id; the caller gets Unit
  // whether or not a row matched.
  @Override
  public Object updateSession(final GaitSession session, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity into the 36-placeholder UPDATE and runs it; the count of
          // affected rows is discarded here.
          __updateAdapterOfGaitSession.handle(session);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Soft-deletes one row by setting its trash time. The time must be positive for the row to count
  // as trashed: 0 leaves it live, and a negative value puts it in neither the live nor the trashed
  // queries.
  @Override
  public Object trashSession(final long id, final long timestampMs,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands out the shared compiled statement; it is bound before the transaction
        // opens and must be released in the outer finally so the next caller can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfTrashSession.acquire();
        int _argIndex = 1;
        // Index 1 is deletedAtMs and index 2 the row id, matching the SQL order.
        _stmt.bindLong(_argIndex, timestampMs);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        // Two nested finally blocks: the inner one closes the transaction, the outer one releases
        // the statement, so neither leaks if the update throws.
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
          // Release returns the statement to its shared slot; it must pair with the acquire above.
          __preparedStmtOfTrashSession.release(_stmt);
        }
      }
    }, $completion);
  }

  // Puts a trashed row back by resetting its trash time to 0; on a row that is already live it
  // writes the same 0 again.
  @Override
  public Object restoreSession(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Only one placeholder, the row id, so one bind before the transaction.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRestoreSession.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfRestoreSession.release(_stmt);
        }
      }
    }, $completion);
  }

  // Permanently removes one row by id; an id with no row deletes nothing and raises no error.
  @Override
  public Object deleteSession(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSession.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many rows changed, which is ignored; callers cannot
            // tell whether the id existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteSession.release(_stmt);
        }
      }
    }, $completion);
  }

  // Purges all trashed rows. There is nothing to bind, so the acquired statement goes straight
  // into the transaction.
  @Override
  public Object deleteAllTrashed(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllTrashed.acquire();
        try {
          __db.beginTransaction();
          try {
            // Deletes every row whose deletedAtMs is above 0 in one statement, inside one
            // transaction, so the purge is all or nothing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAllTrashed.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the table. Like the other writes it changes `gait_sessions`, so every open Flow from
  // this class re-queries and emits afterwards.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // Runs without a WHERE clause, so live and trashed rows go alike.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes an upload state code and an error string for one row, leaving uploadedAtMs, remoteKey,
  // uploadVersion and the change flag as they were.
  @Override
  public Object updateUploadState(final long id, final int state, final String error,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUploadState.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, state);
        _argIndex = 2;
        // The error text goes in through bindString at index 2, between state and id.
        _stmt.bindString(_argIndex, error);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfUpdateUploadState.release(_stmt);
        }
      }
    }, $completion);
  }

  // Records a completed upload: stores the time, remote key and version, and in the same statement
  // sets state 2, clears the error and resets the change flag.
  @Override
  public Object markUploaded(final long id, final long timestampMs, final String remoteKey,
      final int version, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkUploaded.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, timestampMs);
        _argIndex = 2;
        _stmt.bindString(_argIndex, remoteKey);
        _argIndex = 3;
        // The int version is widened to long for bindLong; the value is unchanged.
        _stmt.bindLong(_argIndex, version);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfMarkUploaded.release(_stmt);
        }
      }
    }, $completion);
  }

  // Raises the infoChangedSinceUpload flag for one row, leaving its upload state and remote key as
  // they were.
  @Override
  public Object markInfoChangedSinceUpload(final long id,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkInfoChangedSinceUpload.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfMarkInfoChangedSinceUpload.release(_stmt);
        }
      }
    }, $completion);
  }

  // Streams live sessions, newest start time first. Room re-runs the query and emits a fresh list
  // each time `gait_sessions` is written.
  @Override
  public Flow<List<GaitSession>> getAllSessions() {
    final String _sql = "SELECT * FROM gait_sessions WHERE deletedAtMs = 0 ORDER BY startTimeMs DESC";
    // The query has no placeholders, so the statement is acquired with 0 arguments; it stays in
    // use for as long as the Flow exists.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array tells Room's invalidation tracker which table to watch; false means the
    // query is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"gait_sessions"}, new Callable<List<GaitSession>>() {
      @Override
      @NonNull
      public List<GaitSession> call() throws Exception {
        // Each emission reruns the same bound statement; the null argument means no cancellation
        // signal is attached to this read.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, before the row loop; a missing
          // column throws rather than reading a wrong index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startTimeMs");
          final int _cursorIndexOfEndTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endTimeMs");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfTotalSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSteps");
          final int _cursorIndexOfAverageCadence = CursorUtil.getColumnIndexOrThrow(_cursor, "averageCadence");
          final int _cursorIndexOfAverageStepLength = CursorUtil.getColumnIndexOrThrow(_cursor, "averageStepLength");
          final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "averageSpeed");
          final int _cursorIndexOfStepVariability = CursorUtil.getColumnIndexOrThrow(_cursor, "stepVariability");
          final int _cursorIndexOfTurnCount = CursorUtil.getColumnIndexOrThrow(_cursor, "turnCount");
          final int _cursorIndexOfGaitScore = CursorUtil.getColumnIndexOrThrow(_cursor, "gaitScore");
          final int _cursorIndexOfUserHeightCm = CursorUtil.getColumnIndexOrThrow(_cursor, "userHeightCm");
          final int _cursorIndexOfValidDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "validDurationSeconds");
          final int _cursorIndexOfWalkingSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "walkingSeconds");
          final int _cursorIndexOfSeriesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesJson");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfFreezeEpisodeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "freezeEpisodeCount");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfHealthStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "healthStatus");
          final int _cursorIndexOfConditionNote = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionNote");
          final int _cursorIndexOfPhonePosition = CursorUtil.getColumnIndexOrThrow(_cursor, "phonePosition");
          final int _cursorIndexOfRawCsvName = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCsvName");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfUserNote = CursorUtil.getColumnIndexOrThrow(_cursor, "userNote");
          final int _cursorIndexOfActivityNote = CursorUtil.getColumnIndexOrThrow(_cursor, "activityNote");
          final int _cursorIndexOfDeletedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAtMs");
          final int _cursorIndexOfSharedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "sharedAtMs");
          final int _cursorIndexOfUploadState = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadState");
          final int _cursorIndexOfUploadedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedAtMs");
          final int _cursorIndexOfRemoteKey = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteKey");
          final int _cursorIndexOfUploadError = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadError");
          final int _cursorIndexOfUploadVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadVersion");
          final int _cursorIndexOfInfoChangedSinceUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "infoChangedSinceUpload");
          // The list is presized to the cursor's row count, so an empty result gives an empty
          // list, never null.
          final List<GaitSession> _result = new ArrayList<GaitSession>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits every row in the ORDER BY
          // order and none when the cursor is empty.
          while (_cursor.moveToNext()) {
            final GaitSession _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartTimeMs;
            _tmpStartTimeMs = _cursor.getLong(_cursorIndexOfStartTimeMs);
            final long _tmpEndTimeMs;
            _tmpEndTimeMs = _cursor.getLong(_cursorIndexOfEndTimeMs);
            final long _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getLong(_cursorIndexOfDurationSeconds);
            final int _tmpTotalSteps;
            _tmpTotalSteps = _cursor.getInt(_cursorIndexOfTotalSteps);
            final double _tmpAverageCadence;
            _tmpAverageCadence = _cursor.getDouble(_cursorIndexOfAverageCadence);
            final double _tmpAverageStepLength;
            _tmpAverageStepLength = _cursor.getDouble(_cursorIndexOfAverageStepLength);
            final double _tmpAverageSpeed;
            _tmpAverageSpeed = _cursor.getDouble(_cursorIndexOfAverageSpeed);
            final double _tmpStepVariability;
            _tmpStepVariability = _cursor.getDouble(_cursorIndexOfStepVariability);
            final int _tmpTurnCount;
            _tmpTurnCount = _cursor.getInt(_cursorIndexOfTurnCount);
            final double _tmpGaitScore;
            _tmpGaitScore = _cursor.getDouble(_cursorIndexOfGaitScore);
            final float _tmpUserHeightCm;
            // Read as float to match the GaitSession field type, although the insert and update
            // bind it as a double.
            _tmpUserHeightCm = _cursor.getFloat(_cursorIndexOfUserHeightCm);
            final long _tmpValidDurationSeconds;
            _tmpValidDurationSeconds = _cursor.getLong(_cursorIndexOfValidDurationSeconds);
            final long _tmpWalkingSeconds;
            _tmpWalkingSeconds = _cursor.getLong(_cursorIndexOfWalkingSeconds);
            final String _tmpSeriesJson;
            _tmpSeriesJson = _cursor.getString(_cursorIndexOfSeriesJson);
            final String _tmpEventsJson;
            _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            final int _tmpFreezeEpisodeCount;
            _tmpFreezeEpisodeCount = _cursor.getInt(_cursorIndexOfFreezeEpisodeCount);
            final String _tmpUserName;
            _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final int _tmpAge;
            _tmpAge = _cursor.getInt(_cursorIndexOfAge);
            final String _tmpHealthStatus;
            _tmpHealthStatus = _cursor.getString(_cursorIndexOfHealthStatus);
            final String _tmpConditionNote;
            _tmpConditionNote = _cursor.getString(_cursorIndexOfConditionNote);
            final String _tmpPhonePosition;
            _tmpPhonePosition = _cursor.getString(_cursorIndexOfPhonePosition);
            final String _tmpRawCsvName;
            _tmpRawCsvName = _cursor.getString(_cursorIndexOfRawCsvName);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpUserNote;
            _tmpUserNote = _cursor.getString(_cursorIndexOfUserNote);
            final String _tmpActivityNote;
            _tmpActivityNote = _cursor.getString(_cursorIndexOfActivityNote);
            final long _tmpDeletedAtMs;
            _tmpDeletedAtMs = _cursor.getLong(_cursorIndexOfDeletedAtMs);
            final long _tmpSharedAtMs;
            _tmpSharedAtMs = _cursor.getLong(_cursorIndexOfSharedAtMs);
            final int _tmpUploadState;
            _tmpUploadState = _cursor.getInt(_cursorIndexOfUploadState);
            final long _tmpUploadedAtMs;
            _tmpUploadedAtMs = _cursor.getLong(_cursorIndexOfUploadedAtMs);
            final String _tmpRemoteKey;
            _tmpRemoteKey = _cursor.getString(_cursorIndexOfRemoteKey);
            final String _tmpUploadError;
            _tmpUploadError = _cursor.getString(_cursorIndexOfUploadError);
            final int _tmpUploadVersion;
            _tmpUploadVersion = _cursor.getInt(_cursorIndexOfUploadVersion);
            final boolean _tmpInfoChangedSinceUpload;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfInfoChangedSinceUpload);
            // Any nonzero stored value reads as true; only 0 reads as false.
            _tmpInfoChangedSinceUpload = _tmp != 0;
            // Arguments go into the constructor by position in column order; adding a field means
            // keeping this order in step with the binds in both adapters.
            _item = new GaitSession(_tmpId,_tmpStartTimeMs,_tmpEndTimeMs,_tmpDurationSeconds,_tmpTotalSteps,_tmpAverageCadence,_tmpAverageStepLength,_tmpAverageSpeed,_tmpStepVariability,_tmpTurnCount,_tmpGaitScore,_tmpUserHeightCm,_tmpValidDurationSeconds,_tmpWalkingSeconds,_tmpSeriesJson,_tmpEventsJson,_tmpFreezeEpisodeCount,_tmpUserName,_tmpGender,_tmpAge,_tmpHealthStatus,_tmpConditionNote,_tmpPhonePosition,_tmpRawCsvName,_tmpNote,_tmpUserNote,_tmpActivityNote,_tmpDeletedAtMs,_tmpSharedAtMs,_tmpUploadState,_tmpUploadedAtMs,_tmpRemoteKey,_tmpUploadError,_tmpUploadVersion,_tmpInfoChangedSinceUpload);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run, even if mapping throws, but the statement stays
          // acquired for later re-runs.
          _cursor.close();
        }
      }

      // The statement is released only when this callable is finalized by the garbage collector,
      // since the Flow may run the query many times while it is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot lookup by id that resumes with the session or null. It has no deletedAtMs filter, so
  // a trashed row is returned too.
  @Override
  public Object getSessionById(final long id, final Continuation<? super GaitSession> $completion) {
    final String _sql = "SELECT * FROM gait_sessions WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound at call time, before the work is queued.
    _statement.bindLong(_argIndex, id);
    // The signal goes to CoroutinesRoom.execute alongside the callable.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false: this read is not run as a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GaitSession>() {
      @Override
      @Nullable
      public GaitSession call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startTimeMs");
          final int _cursorIndexOfEndTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endTimeMs");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfTotalSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSteps");
          final int _cursorIndexOfAverageCadence = CursorUtil.getColumnIndexOrThrow(_cursor, "averageCadence");
          final int _cursorIndexOfAverageStepLength = CursorUtil.getColumnIndexOrThrow(_cursor, "averageStepLength");
          final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "averageSpeed");
          final int _cursorIndexOfStepVariability = CursorUtil.getColumnIndexOrThrow(_cursor, "stepVariability");
          final int _cursorIndexOfTurnCount = CursorUtil.getColumnIndexOrThrow(_cursor, "turnCount");
          final int _cursorIndexOfGaitScore = CursorUtil.getColumnIndexOrThrow(_cursor, "gaitScore");
          final int _cursorIndexOfUserHeightCm = CursorUtil.getColumnIndexOrThrow(_cursor, "userHeightCm");
          final int _cursorIndexOfValidDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "validDurationSeconds");
          final int _cursorIndexOfWalkingSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "walkingSeconds");
          final int _cursorIndexOfSeriesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesJson");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfFreezeEpisodeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "freezeEpisodeCount");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfHealthStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "healthStatus");
          final int _cursorIndexOfConditionNote = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionNote");
          final int _cursorIndexOfPhonePosition = CursorUtil.getColumnIndexOrThrow(_cursor, "phonePosition");
          final int _cursorIndexOfRawCsvName = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCsvName");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfUserNote = CursorUtil.getColumnIndexOrThrow(_cursor, "userNote");
          final int _cursorIndexOfActivityNote = CursorUtil.getColumnIndexOrThrow(_cursor, "activityNote");
          final int _cursorIndexOfDeletedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAtMs");
          final int _cursorIndexOfSharedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "sharedAtMs");
          final int _cursorIndexOfUploadState = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadState");
          final int _cursorIndexOfUploadedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedAtMs");
          final int _cursorIndexOfRemoteKey = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteKey");
          final int _cursorIndexOfUploadError = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadError");
          final int _cursorIndexOfUploadVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadVersion");
          final int _cursorIndexOfInfoChangedSinceUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "infoChangedSinceUpload");
          final GaitSession _result;
          // Only the first row is read; `id` matches at most the one row for that key.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartTimeMs;
            _tmpStartTimeMs = _cursor.getLong(_cursorIndexOfStartTimeMs);
            final long _tmpEndTimeMs;
            _tmpEndTimeMs = _cursor.getLong(_cursorIndexOfEndTimeMs);
            final long _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getLong(_cursorIndexOfDurationSeconds);
            final int _tmpTotalSteps;
            _tmpTotalSteps = _cursor.getInt(_cursorIndexOfTotalSteps);
            final double _tmpAverageCadence;
            _tmpAverageCadence = _cursor.getDouble(_cursorIndexOfAverageCadence);
            final double _tmpAverageStepLength;
            _tmpAverageStepLength = _cursor.getDouble(_cursorIndexOfAverageStepLength);
            final double _tmpAverageSpeed;
            _tmpAverageSpeed = _cursor.getDouble(_cursorIndexOfAverageSpeed);
            final double _tmpStepVariability;
            _tmpStepVariability = _cursor.getDouble(_cursorIndexOfStepVariability);
            final int _tmpTurnCount;
            _tmpTurnCount = _cursor.getInt(_cursorIndexOfTurnCount);
            final double _tmpGaitScore;
            _tmpGaitScore = _cursor.getDouble(_cursorIndexOfGaitScore);
            final float _tmpUserHeightCm;
            _tmpUserHeightCm = _cursor.getFloat(_cursorIndexOfUserHeightCm);
            final long _tmpValidDurationSeconds;
            _tmpValidDurationSeconds = _cursor.getLong(_cursorIndexOfValidDurationSeconds);
            final long _tmpWalkingSeconds;
            _tmpWalkingSeconds = _cursor.getLong(_cursorIndexOfWalkingSeconds);
            final String _tmpSeriesJson;
            _tmpSeriesJson = _cursor.getString(_cursorIndexOfSeriesJson);
            final String _tmpEventsJson;
            _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            final int _tmpFreezeEpisodeCount;
            _tmpFreezeEpisodeCount = _cursor.getInt(_cursorIndexOfFreezeEpisodeCount);
            final String _tmpUserName;
            _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final int _tmpAge;
            _tmpAge = _cursor.getInt(_cursorIndexOfAge);
            final String _tmpHealthStatus;
            _tmpHealthStatus = _cursor.getString(_cursorIndexOfHealthStatus);
            final String _tmpConditionNote;
            _tmpConditionNote = _cursor.getString(_cursorIndexOfConditionNote);
            final String _tmpPhonePosition;
            _tmpPhonePosition = _cursor.getString(_cursorIndexOfPhonePosition);
            final String _tmpRawCsvName;
            _tmpRawCsvName = _cursor.getString(_cursorIndexOfRawCsvName);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpUserNote;
            _tmpUserNote = _cursor.getString(_cursorIndexOfUserNote);
            final String _tmpActivityNote;
            _tmpActivityNote = _cursor.getString(_cursorIndexOfActivityNote);
            final long _tmpDeletedAtMs;
            _tmpDeletedAtMs = _cursor.getLong(_cursorIndexOfDeletedAtMs);
            final long _tmpSharedAtMs;
            _tmpSharedAtMs = _cursor.getLong(_cursorIndexOfSharedAtMs);
            final int _tmpUploadState;
            _tmpUploadState = _cursor.getInt(_cursorIndexOfUploadState);
            final long _tmpUploadedAtMs;
            _tmpUploadedAtMs = _cursor.getLong(_cursorIndexOfUploadedAtMs);
            final String _tmpRemoteKey;
            _tmpRemoteKey = _cursor.getString(_cursorIndexOfRemoteKey);
            final String _tmpUploadError;
            _tmpUploadError = _cursor.getString(_cursorIndexOfUploadError);
            final int _tmpUploadVersion;
            _tmpUploadVersion = _cursor.getInt(_cursorIndexOfUploadVersion);
            final boolean _tmpInfoChangedSinceUpload;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfInfoChangedSinceUpload);
            _tmpInfoChangedSinceUpload = _tmp != 0;
            _result = new GaitSession(_tmpId,_tmpStartTimeMs,_tmpEndTimeMs,_tmpDurationSeconds,_tmpTotalSteps,_tmpAverageCadence,_tmpAverageStepLength,_tmpAverageSpeed,_tmpStepVariability,_tmpTurnCount,_tmpGaitScore,_tmpUserHeightCm,_tmpValidDurationSeconds,_tmpWalkingSeconds,_tmpSeriesJson,_tmpEventsJson,_tmpFreezeEpisodeCount,_tmpUserName,_tmpGender,_tmpAge,_tmpHealthStatus,_tmpConditionNote,_tmpPhonePosition,_tmpRawCsvName,_tmpNote,_tmpUserNote,_tmpActivityNote,_tmpDeletedAtMs,_tmpSharedAtMs,_tmpUploadState,_tmpUploadedAtMs,_tmpRemoteKey,_tmpUploadError,_tmpUploadVersion,_tmpInfoChangedSinceUpload);
          } else {
            // No row for the id gives null, so callers must handle a missing session.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the Flow reads, this query runs once, so the statement is released right after
          // the single read instead of in finalize.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the session with the given id and a new value after any change to the table, trashed
  // rows included; emits null while no row has that id, for example after deleteSession or
  // deleteAll.
  @Override
  public Flow<GaitSession> observeSession(final long id) {
    final String _sql = "SELECT * FROM gait_sessions WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Watches the whole `gait_sessions` table, so writes to other rows also trigger a re-query and
    // a re-emission of this same row.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"gait_sessions"}, new Callable<GaitSession>() {
      @Override
      @Nullable
      public GaitSession call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startTimeMs");
          final int _cursorIndexOfEndTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endTimeMs");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfTotalSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSteps");
          final int _cursorIndexOfAverageCadence = CursorUtil.getColumnIndexOrThrow(_cursor, "averageCadence");
          final int _cursorIndexOfAverageStepLength = CursorUtil.getColumnIndexOrThrow(_cursor, "averageStepLength");
          final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "averageSpeed");
          final int _cursorIndexOfStepVariability = CursorUtil.getColumnIndexOrThrow(_cursor, "stepVariability");
          final int _cursorIndexOfTurnCount = CursorUtil.getColumnIndexOrThrow(_cursor, "turnCount");
          final int _cursorIndexOfGaitScore = CursorUtil.getColumnIndexOrThrow(_cursor, "gaitScore");
          final int _cursorIndexOfUserHeightCm = CursorUtil.getColumnIndexOrThrow(_cursor, "userHeightCm");
          final int _cursorIndexOfValidDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "validDurationSeconds");
          final int _cursorIndexOfWalkingSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "walkingSeconds");
          final int _cursorIndexOfSeriesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesJson");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfFreezeEpisodeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "freezeEpisodeCount");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfHealthStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "healthStatus");
          final int _cursorIndexOfConditionNote = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionNote");
          final int _cursorIndexOfPhonePosition = CursorUtil.getColumnIndexOrThrow(_cursor, "phonePosition");
          final int _cursorIndexOfRawCsvName = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCsvName");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfUserNote = CursorUtil.getColumnIndexOrThrow(_cursor, "userNote");
          final int _cursorIndexOfActivityNote = CursorUtil.getColumnIndexOrThrow(_cursor, "activityNote");
          final int _cursorIndexOfDeletedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAtMs");
          final int _cursorIndexOfSharedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "sharedAtMs");
          final int _cursorIndexOfUploadState = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadState");
          final int _cursorIndexOfUploadedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedAtMs");
          final int _cursorIndexOfRemoteKey = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteKey");
          final int _cursorIndexOfUploadError = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadError");
          final int _cursorIndexOfUploadVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadVersion");
          final int _cursorIndexOfInfoChangedSinceUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "infoChangedSinceUpload");
          final GaitSession _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartTimeMs;
            _tmpStartTimeMs = _cursor.getLong(_cursorIndexOfStartTimeMs);
            final long _tmpEndTimeMs;
            _tmpEndTimeMs = _cursor.getLong(_cursorIndexOfEndTimeMs);
            final long _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getLong(_cursorIndexOfDurationSeconds);
            final int _tmpTotalSteps;
            _tmpTotalSteps = _cursor.getInt(_cursorIndexOfTotalSteps);
            final double _tmpAverageCadence;
            _tmpAverageCadence = _cursor.getDouble(_cursorIndexOfAverageCadence);
            final double _tmpAverageStepLength;
            _tmpAverageStepLength = _cursor.getDouble(_cursorIndexOfAverageStepLength);
            final double _tmpAverageSpeed;
            _tmpAverageSpeed = _cursor.getDouble(_cursorIndexOfAverageSpeed);
            final double _tmpStepVariability;
            _tmpStepVariability = _cursor.getDouble(_cursorIndexOfStepVariability);
            final int _tmpTurnCount;
            _tmpTurnCount = _cursor.getInt(_cursorIndexOfTurnCount);
            final double _tmpGaitScore;
            _tmpGaitScore = _cursor.getDouble(_cursorIndexOfGaitScore);
            final float _tmpUserHeightCm;
            _tmpUserHeightCm = _cursor.getFloat(_cursorIndexOfUserHeightCm);
            final long _tmpValidDurationSeconds;
            _tmpValidDurationSeconds = _cursor.getLong(_cursorIndexOfValidDurationSeconds);
            final long _tmpWalkingSeconds;
            _tmpWalkingSeconds = _cursor.getLong(_cursorIndexOfWalkingSeconds);
            final String _tmpSeriesJson;
            _tmpSeriesJson = _cursor.getString(_cursorIndexOfSeriesJson);
            final String _tmpEventsJson;
            _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            final int _tmpFreezeEpisodeCount;
            _tmpFreezeEpisodeCount = _cursor.getInt(_cursorIndexOfFreezeEpisodeCount);
            final String _tmpUserName;
            _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final int _tmpAge;
            _tmpAge = _cursor.getInt(_cursorIndexOfAge);
            final String _tmpHealthStatus;
            _tmpHealthStatus = _cursor.getString(_cursorIndexOfHealthStatus);
            final String _tmpConditionNote;
            _tmpConditionNote = _cursor.getString(_cursorIndexOfConditionNote);
            final String _tmpPhonePosition;
            _tmpPhonePosition = _cursor.getString(_cursorIndexOfPhonePosition);
            final String _tmpRawCsvName;
            _tmpRawCsvName = _cursor.getString(_cursorIndexOfRawCsvName);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpUserNote;
            _tmpUserNote = _cursor.getString(_cursorIndexOfUserNote);
            final String _tmpActivityNote;
            _tmpActivityNote = _cursor.getString(_cursorIndexOfActivityNote);
            final long _tmpDeletedAtMs;
            _tmpDeletedAtMs = _cursor.getLong(_cursorIndexOfDeletedAtMs);
            final long _tmpSharedAtMs;
            _tmpSharedAtMs = _cursor.getLong(_cursorIndexOfSharedAtMs);
            final int _tmpUploadState;
            _tmpUploadState = _cursor.getInt(_cursorIndexOfUploadState);
            final long _tmpUploadedAtMs;
            _tmpUploadedAtMs = _cursor.getLong(_cursorIndexOfUploadedAtMs);
            final String _tmpRemoteKey;
            _tmpRemoteKey = _cursor.getString(_cursorIndexOfRemoteKey);
            final String _tmpUploadError;
            _tmpUploadError = _cursor.getString(_cursorIndexOfUploadError);
            final int _tmpUploadVersion;
            _tmpUploadVersion = _cursor.getInt(_cursorIndexOfUploadVersion);
            final boolean _tmpInfoChangedSinceUpload;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfInfoChangedSinceUpload);
            _tmpInfoChangedSinceUpload = _tmp != 0;
            _result = new GaitSession(_tmpId,_tmpStartTimeMs,_tmpEndTimeMs,_tmpDurationSeconds,_tmpTotalSteps,_tmpAverageCadence,_tmpAverageStepLength,_tmpAverageSpeed,_tmpStepVariability,_tmpTurnCount,_tmpGaitScore,_tmpUserHeightCm,_tmpValidDurationSeconds,_tmpWalkingSeconds,_tmpSeriesJson,_tmpEventsJson,_tmpFreezeEpisodeCount,_tmpUserName,_tmpGender,_tmpAge,_tmpHealthStatus,_tmpConditionNote,_tmpPhonePosition,_tmpRawCsvName,_tmpNote,_tmpUserNote,_tmpActivityNote,_tmpDeletedAtMs,_tmpSharedAtMs,_tmpUploadState,_tmpUploadedAtMs,_tmpRemoteKey,_tmpUploadError,_tmpUploadVersion,_tmpInfoChangedSinceUpload);
          } else {
            // null is emitted rather than an error, so the Flow keeps running after the row is
            // deleted.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Keeps the bound statement alive for later emissions and frees it only once the callable
      // itself is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Streams live sessions that started at or after the given time, newest first, re-emitting on
  // any table change.
  @Override
  public Flow<List<GaitSession>> getSessionsSince(final long sinceMs) {
    // The bound is inclusive: with sinceMs = 1000, a row starting at 1000 is included and one at
    // 999 is not. Trashed rows are left out by the deletedAtMs = 0 test.
    final String _sql = "SELECT * FROM gait_sessions WHERE startTimeMs >= ? AND deletedAtMs = 0 ORDER BY startTimeMs DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The time is bound once; the Flow keeps the same cutoff for its whole life, so a new cutoff
    // needs a new call.
    _statement.bindLong(_argIndex, sinceMs);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"gait_sessions"}, new Callable<List<GaitSession>>() {
      @Override
      @NonNull
      public List<GaitSession> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startTimeMs");
          final int _cursorIndexOfEndTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endTimeMs");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfTotalSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSteps");
          final int _cursorIndexOfAverageCadence = CursorUtil.getColumnIndexOrThrow(_cursor, "averageCadence");
          final int _cursorIndexOfAverageStepLength = CursorUtil.getColumnIndexOrThrow(_cursor, "averageStepLength");
          final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "averageSpeed");
          final int _cursorIndexOfStepVariability = CursorUtil.getColumnIndexOrThrow(_cursor, "stepVariability");
          final int _cursorIndexOfTurnCount = CursorUtil.getColumnIndexOrThrow(_cursor, "turnCount");
          final int _cursorIndexOfGaitScore = CursorUtil.getColumnIndexOrThrow(_cursor, "gaitScore");
          final int _cursorIndexOfUserHeightCm = CursorUtil.getColumnIndexOrThrow(_cursor, "userHeightCm");
          final int _cursorIndexOfValidDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "validDurationSeconds");
          final int _cursorIndexOfWalkingSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "walkingSeconds");
          final int _cursorIndexOfSeriesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesJson");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfFreezeEpisodeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "freezeEpisodeCount");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfHealthStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "healthStatus");
          final int _cursorIndexOfConditionNote = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionNote");
          final int _cursorIndexOfPhonePosition = CursorUtil.getColumnIndexOrThrow(_cursor, "phonePosition");
          final int _cursorIndexOfRawCsvName = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCsvName");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfUserNote = CursorUtil.getColumnIndexOrThrow(_cursor, "userNote");
          final int _cursorIndexOfActivityNote = CursorUtil.getColumnIndexOrThrow(_cursor, "activityNote");
          final int _cursorIndexOfDeletedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAtMs");
          final int _cursorIndexOfSharedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "sharedAtMs");
          final int _cursorIndexOfUploadState = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadState");
          final int _cursorIndexOfUploadedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedAtMs");
          final int _cursorIndexOfRemoteKey = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteKey");
          final int _cursorIndexOfUploadError = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadError");
          final int _cursorIndexOfUploadVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadVersion");
          final int _cursorIndexOfInfoChangedSinceUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "infoChangedSinceUpload");
          // Presized from the cursor count; no matches give an empty list.
          final List<GaitSession> _result = new ArrayList<GaitSession>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GaitSession _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartTimeMs;
            _tmpStartTimeMs = _cursor.getLong(_cursorIndexOfStartTimeMs);
            final long _tmpEndTimeMs;
            _tmpEndTimeMs = _cursor.getLong(_cursorIndexOfEndTimeMs);
            final long _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getLong(_cursorIndexOfDurationSeconds);
            final int _tmpTotalSteps;
            _tmpTotalSteps = _cursor.getInt(_cursorIndexOfTotalSteps);
            final double _tmpAverageCadence;
            _tmpAverageCadence = _cursor.getDouble(_cursorIndexOfAverageCadence);
            final double _tmpAverageStepLength;
            _tmpAverageStepLength = _cursor.getDouble(_cursorIndexOfAverageStepLength);
            final double _tmpAverageSpeed;
            _tmpAverageSpeed = _cursor.getDouble(_cursorIndexOfAverageSpeed);
            final double _tmpStepVariability;
            _tmpStepVariability = _cursor.getDouble(_cursorIndexOfStepVariability);
            final int _tmpTurnCount;
            _tmpTurnCount = _cursor.getInt(_cursorIndexOfTurnCount);
            final double _tmpGaitScore;
            _tmpGaitScore = _cursor.getDouble(_cursorIndexOfGaitScore);
            final float _tmpUserHeightCm;
            _tmpUserHeightCm = _cursor.getFloat(_cursorIndexOfUserHeightCm);
            final long _tmpValidDurationSeconds;
            _tmpValidDurationSeconds = _cursor.getLong(_cursorIndexOfValidDurationSeconds);
            final long _tmpWalkingSeconds;
            _tmpWalkingSeconds = _cursor.getLong(_cursorIndexOfWalkingSeconds);
            final String _tmpSeriesJson;
            _tmpSeriesJson = _cursor.getString(_cursorIndexOfSeriesJson);
            final String _tmpEventsJson;
            _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            final int _tmpFreezeEpisodeCount;
            _tmpFreezeEpisodeCount = _cursor.getInt(_cursorIndexOfFreezeEpisodeCount);
            final String _tmpUserName;
            _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final int _tmpAge;
            _tmpAge = _cursor.getInt(_cursorIndexOfAge);
            final String _tmpHealthStatus;
            _tmpHealthStatus = _cursor.getString(_cursorIndexOfHealthStatus);
            final String _tmpConditionNote;
            _tmpConditionNote = _cursor.getString(_cursorIndexOfConditionNote);
            final String _tmpPhonePosition;
            _tmpPhonePosition = _cursor.getString(_cursorIndexOfPhonePosition);
            final String _tmpRawCsvName;
            _tmpRawCsvName = _cursor.getString(_cursorIndexOfRawCsvName);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpUserNote;
            _tmpUserNote = _cursor.getString(_cursorIndexOfUserNote);
            final String _tmpActivityNote;
            _tmpActivityNote = _cursor.getString(_cursorIndexOfActivityNote);
            final long _tmpDeletedAtMs;
            _tmpDeletedAtMs = _cursor.getLong(_cursorIndexOfDeletedAtMs);
            final long _tmpSharedAtMs;
            _tmpSharedAtMs = _cursor.getLong(_cursorIndexOfSharedAtMs);
            final int _tmpUploadState;
            _tmpUploadState = _cursor.getInt(_cursorIndexOfUploadState);
            final long _tmpUploadedAtMs;
            _tmpUploadedAtMs = _cursor.getLong(_cursorIndexOfUploadedAtMs);
            final String _tmpRemoteKey;
            _tmpRemoteKey = _cursor.getString(_cursorIndexOfRemoteKey);
            final String _tmpUploadError;
            _tmpUploadError = _cursor.getString(_cursorIndexOfUploadError);
            final int _tmpUploadVersion;
            _tmpUploadVersion = _cursor.getInt(_cursorIndexOfUploadVersion);
            final boolean _tmpInfoChangedSinceUpload;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfInfoChangedSinceUpload);
            _tmpInfoChangedSinceUpload = _tmp != 0;
            _item = new GaitSession(_tmpId,_tmpStartTimeMs,_tmpEndTimeMs,_tmpDurationSeconds,_tmpTotalSteps,_tmpAverageCadence,_tmpAverageStepLength,_tmpAverageSpeed,_tmpStepVariability,_tmpTurnCount,_tmpGaitScore,_tmpUserHeightCm,_tmpValidDurationSeconds,_tmpWalkingSeconds,_tmpSeriesJson,_tmpEventsJson,_tmpFreezeEpisodeCount,_tmpUserName,_tmpGender,_tmpAge,_tmpHealthStatus,_tmpConditionNote,_tmpPhonePosition,_tmpRawCsvName,_tmpNote,_tmpUserNote,_tmpActivityNote,_tmpDeletedAtMs,_tmpSharedAtMs,_tmpUploadState,_tmpUploadedAtMs,_tmpRemoteKey,_tmpUploadError,_tmpUploadVersion,_tmpInfoChangedSinceUpload);
            _result.add(_item);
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

  // Streams the trashed rows, most recently trashed first, since the sort is on deletedAtMs
  // descending.
  @Override
  public Flow<List<GaitSession>> getTrashedSessions() {
    // Only positive deletedAtMs counts as trashed, the same test deleteAllTrashed and
    // getTrashedCount use, so this list is exactly what a purge would remove.
    final String _sql = "SELECT * FROM gait_sessions WHERE deletedAtMs > 0 ORDER BY deletedAtMs DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"gait_sessions"}, new Callable<List<GaitSession>>() {
      @Override
      @NonNull
      public List<GaitSession> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startTimeMs");
          final int _cursorIndexOfEndTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endTimeMs");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfTotalSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSteps");
          final int _cursorIndexOfAverageCadence = CursorUtil.getColumnIndexOrThrow(_cursor, "averageCadence");
          final int _cursorIndexOfAverageStepLength = CursorUtil.getColumnIndexOrThrow(_cursor, "averageStepLength");
          final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "averageSpeed");
          final int _cursorIndexOfStepVariability = CursorUtil.getColumnIndexOrThrow(_cursor, "stepVariability");
          final int _cursorIndexOfTurnCount = CursorUtil.getColumnIndexOrThrow(_cursor, "turnCount");
          final int _cursorIndexOfGaitScore = CursorUtil.getColumnIndexOrThrow(_cursor, "gaitScore");
          final int _cursorIndexOfUserHeightCm = CursorUtil.getColumnIndexOrThrow(_cursor, "userHeightCm");
          final int _cursorIndexOfValidDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "validDurationSeconds");
          final int _cursorIndexOfWalkingSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "walkingSeconds");
          final int _cursorIndexOfSeriesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesJson");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfFreezeEpisodeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "freezeEpisodeCount");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfHealthStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "healthStatus");
          final int _cursorIndexOfConditionNote = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionNote");
          final int _cursorIndexOfPhonePosition = CursorUtil.getColumnIndexOrThrow(_cursor, "phonePosition");
          final int _cursorIndexOfRawCsvName = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCsvName");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfUserNote = CursorUtil.getColumnIndexOrThrow(_cursor, "userNote");
          final int _cursorIndexOfActivityNote = CursorUtil.getColumnIndexOrThrow(_cursor, "activityNote");
          final int _cursorIndexOfDeletedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAtMs");
          final int _cursorIndexOfSharedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "sharedAtMs");
          final int _cursorIndexOfUploadState = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadState");
          final int _cursorIndexOfUploadedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedAtMs");
          final int _cursorIndexOfRemoteKey = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteKey");
          final int _cursorIndexOfUploadError = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadError");
          final int _cursorIndexOfUploadVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadVersion");
          final int _cursorIndexOfInfoChangedSinceUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "infoChangedSinceUpload");
          // Presized from the cursor count; an empty trash gives an empty list.
          final List<GaitSession> _result = new ArrayList<GaitSession>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GaitSession _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartTimeMs;
            _tmpStartTimeMs = _cursor.getLong(_cursorIndexOfStartTimeMs);
            final long _tmpEndTimeMs;
            _tmpEndTimeMs = _cursor.getLong(_cursorIndexOfEndTimeMs);
            final long _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getLong(_cursorIndexOfDurationSeconds);
            final int _tmpTotalSteps;
            _tmpTotalSteps = _cursor.getInt(_cursorIndexOfTotalSteps);
            final double _tmpAverageCadence;
            _tmpAverageCadence = _cursor.getDouble(_cursorIndexOfAverageCadence);
            final double _tmpAverageStepLength;
            _tmpAverageStepLength = _cursor.getDouble(_cursorIndexOfAverageStepLength);
            final double _tmpAverageSpeed;
            _tmpAverageSpeed = _cursor.getDouble(_cursorIndexOfAverageSpeed);
            final double _tmpStepVariability;
            _tmpStepVariability = _cursor.getDouble(_cursorIndexOfStepVariability);
            final int _tmpTurnCount;
            _tmpTurnCount = _cursor.getInt(_cursorIndexOfTurnCount);
            final double _tmpGaitScore;
            _tmpGaitScore = _cursor.getDouble(_cursorIndexOfGaitScore);
            final float _tmpUserHeightCm;
            _tmpUserHeightCm = _cursor.getFloat(_cursorIndexOfUserHeightCm);
            final long _tmpValidDurationSeconds;
            _tmpValidDurationSeconds = _cursor.getLong(_cursorIndexOfValidDurationSeconds);
            final long _tmpWalkingSeconds;
            _tmpWalkingSeconds = _cursor.getLong(_cursorIndexOfWalkingSeconds);
            final String _tmpSeriesJson;
            _tmpSeriesJson = _cursor.getString(_cursorIndexOfSeriesJson);
            final String _tmpEventsJson;
            _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            final int _tmpFreezeEpisodeCount;
            _tmpFreezeEpisodeCount = _cursor.getInt(_cursorIndexOfFreezeEpisodeCount);
            final String _tmpUserName;
            _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final int _tmpAge;
            _tmpAge = _cursor.getInt(_cursorIndexOfAge);
            final String _tmpHealthStatus;
            _tmpHealthStatus = _cursor.getString(_cursorIndexOfHealthStatus);
            final String _tmpConditionNote;
            _tmpConditionNote = _cursor.getString(_cursorIndexOfConditionNote);
            final String _tmpPhonePosition;
            _tmpPhonePosition = _cursor.getString(_cursorIndexOfPhonePosition);
            final String _tmpRawCsvName;
            _tmpRawCsvName = _cursor.getString(_cursorIndexOfRawCsvName);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpUserNote;
            _tmpUserNote = _cursor.getString(_cursorIndexOfUserNote);
            final String _tmpActivityNote;
            _tmpActivityNote = _cursor.getString(_cursorIndexOfActivityNote);
            final long _tmpDeletedAtMs;
            _tmpDeletedAtMs = _cursor.getLong(_cursorIndexOfDeletedAtMs);
            final long _tmpSharedAtMs;
            _tmpSharedAtMs = _cursor.getLong(_cursorIndexOfSharedAtMs);
            final int _tmpUploadState;
            _tmpUploadState = _cursor.getInt(_cursorIndexOfUploadState);
            final long _tmpUploadedAtMs;
            _tmpUploadedAtMs = _cursor.getLong(_cursorIndexOfUploadedAtMs);
            final String _tmpRemoteKey;
            _tmpRemoteKey = _cursor.getString(_cursorIndexOfRemoteKey);
            final String _tmpUploadError;
            _tmpUploadError = _cursor.getString(_cursorIndexOfUploadError);
            final int _tmpUploadVersion;
            _tmpUploadVersion = _cursor.getInt(_cursorIndexOfUploadVersion);
            final boolean _tmpInfoChangedSinceUpload;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfInfoChangedSinceUpload);
            _tmpInfoChangedSinceUpload = _tmp != 0;
            _item = new GaitSession(_tmpId,_tmpStartTimeMs,_tmpEndTimeMs,_tmpDurationSeconds,_tmpTotalSteps,_tmpAverageCadence,_tmpAverageStepLength,_tmpAverageSpeed,_tmpStepVariability,_tmpTurnCount,_tmpGaitScore,_tmpUserHeightCm,_tmpValidDurationSeconds,_tmpWalkingSeconds,_tmpSeriesJson,_tmpEventsJson,_tmpFreezeEpisodeCount,_tmpUserName,_tmpGender,_tmpAge,_tmpHealthStatus,_tmpConditionNote,_tmpPhonePosition,_tmpRawCsvName,_tmpNote,_tmpUserNote,_tmpActivityNote,_tmpDeletedAtMs,_tmpSharedAtMs,_tmpUploadState,_tmpUploadedAtMs,_tmpRemoteKey,_tmpUploadError,_tmpUploadVersion,_tmpInfoChangedSinceUpload);
            _result.add(_item);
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

  // One-shot fetch of all trashed rows with no ORDER BY, so their order is whatever SQLite
  // returns.
  @Override
  public Object getTrashedSessionsOnce(final Continuation<? super List<GaitSession>> $completion) {
    // Same trash test as getTrashedSessions, but without the sort and without change tracking.
    final String _sql = "SELECT * FROM gait_sessions WHERE deletedAtMs > 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs the read once on a background executor, outside a transaction, and resumes the caller
    // with the list.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GaitSession>>() {
      @Override
      @NonNull
      public List<GaitSession> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startTimeMs");
          final int _cursorIndexOfEndTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endTimeMs");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSeconds");
          final int _cursorIndexOfTotalSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "totalSteps");
          final int _cursorIndexOfAverageCadence = CursorUtil.getColumnIndexOrThrow(_cursor, "averageCadence");
          final int _cursorIndexOfAverageStepLength = CursorUtil.getColumnIndexOrThrow(_cursor, "averageStepLength");
          final int _cursorIndexOfAverageSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "averageSpeed");
          final int _cursorIndexOfStepVariability = CursorUtil.getColumnIndexOrThrow(_cursor, "stepVariability");
          final int _cursorIndexOfTurnCount = CursorUtil.getColumnIndexOrThrow(_cursor, "turnCount");
          final int _cursorIndexOfGaitScore = CursorUtil.getColumnIndexOrThrow(_cursor, "gaitScore");
          final int _cursorIndexOfUserHeightCm = CursorUtil.getColumnIndexOrThrow(_cursor, "userHeightCm");
          final int _cursorIndexOfValidDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "validDurationSeconds");
          final int _cursorIndexOfWalkingSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "walkingSeconds");
          final int _cursorIndexOfSeriesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesJson");
          final int _cursorIndexOfEventsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsJson");
          final int _cursorIndexOfFreezeEpisodeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "freezeEpisodeCount");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfHealthStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "healthStatus");
          final int _cursorIndexOfConditionNote = CursorUtil.getColumnIndexOrThrow(_cursor, "conditionNote");
          final int _cursorIndexOfPhonePosition = CursorUtil.getColumnIndexOrThrow(_cursor, "phonePosition");
          final int _cursorIndexOfRawCsvName = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCsvName");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfUserNote = CursorUtil.getColumnIndexOrThrow(_cursor, "userNote");
          final int _cursorIndexOfActivityNote = CursorUtil.getColumnIndexOrThrow(_cursor, "activityNote");
          final int _cursorIndexOfDeletedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAtMs");
          final int _cursorIndexOfSharedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "sharedAtMs");
          final int _cursorIndexOfUploadState = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadState");
          final int _cursorIndexOfUploadedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedAtMs");
          final int _cursorIndexOfRemoteKey = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteKey");
          final int _cursorIndexOfUploadError = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadError");
          final int _cursorIndexOfUploadVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadVersion");
          final int _cursorIndexOfInfoChangedSinceUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "infoChangedSinceUpload");
          // Presized from the cursor count; no trashed rows give an empty list.
          final List<GaitSession> _result = new ArrayList<GaitSession>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GaitSession _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartTimeMs;
            _tmpStartTimeMs = _cursor.getLong(_cursorIndexOfStartTimeMs);
            final long _tmpEndTimeMs;
            _tmpEndTimeMs = _cursor.getLong(_cursorIndexOfEndTimeMs);
            final long _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getLong(_cursorIndexOfDurationSeconds);
            final int _tmpTotalSteps;
            _tmpTotalSteps = _cursor.getInt(_cursorIndexOfTotalSteps);
            final double _tmpAverageCadence;
            _tmpAverageCadence = _cursor.getDouble(_cursorIndexOfAverageCadence);
            final double _tmpAverageStepLength;
            _tmpAverageStepLength = _cursor.getDouble(_cursorIndexOfAverageStepLength);
            final double _tmpAverageSpeed;
            _tmpAverageSpeed = _cursor.getDouble(_cursorIndexOfAverageSpeed);
            final double _tmpStepVariability;
            _tmpStepVariability = _cursor.getDouble(_cursorIndexOfStepVariability);
            final int _tmpTurnCount;
            _tmpTurnCount = _cursor.getInt(_cursorIndexOfTurnCount);
            final double _tmpGaitScore;
            _tmpGaitScore = _cursor.getDouble(_cursorIndexOfGaitScore);
            final float _tmpUserHeightCm;
            _tmpUserHeightCm = _cursor.getFloat(_cursorIndexOfUserHeightCm);
            final long _tmpValidDurationSeconds;
            _tmpValidDurationSeconds = _cursor.getLong(_cursorIndexOfValidDurationSeconds);
            final long _tmpWalkingSeconds;
            _tmpWalkingSeconds = _cursor.getLong(_cursorIndexOfWalkingSeconds);
            final String _tmpSeriesJson;
            _tmpSeriesJson = _cursor.getString(_cursorIndexOfSeriesJson);
            final String _tmpEventsJson;
            _tmpEventsJson = _cursor.getString(_cursorIndexOfEventsJson);
            final int _tmpFreezeEpisodeCount;
            _tmpFreezeEpisodeCount = _cursor.getInt(_cursorIndexOfFreezeEpisodeCount);
            final String _tmpUserName;
            _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final int _tmpAge;
            _tmpAge = _cursor.getInt(_cursorIndexOfAge);
            final String _tmpHealthStatus;
            _tmpHealthStatus = _cursor.getString(_cursorIndexOfHealthStatus);
            final String _tmpConditionNote;
            _tmpConditionNote = _cursor.getString(_cursorIndexOfConditionNote);
            final String _tmpPhonePosition;
            _tmpPhonePosition = _cursor.getString(_cursorIndexOfPhonePosition);
            final String _tmpRawCsvName;
            _tmpRawCsvName = _cursor.getString(_cursorIndexOfRawCsvName);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpUserNote;
            _tmpUserNote = _cursor.getString(_cursorIndexOfUserNote);
            final String _tmpActivityNote;
            _tmpActivityNote = _cursor.getString(_cursorIndexOfActivityNote);
            final long _tmpDeletedAtMs;
            _tmpDeletedAtMs = _cursor.getLong(_cursorIndexOfDeletedAtMs);
            final long _tmpSharedAtMs;
            _tmpSharedAtMs = _cursor.getLong(_cursorIndexOfSharedAtMs);
            final int _tmpUploadState;
            _tmpUploadState = _cursor.getInt(_cursorIndexOfUploadState);
            final long _tmpUploadedAtMs;
            _tmpUploadedAtMs = _cursor.getLong(_cursorIndexOfUploadedAtMs);
            final String _tmpRemoteKey;
            _tmpRemoteKey = _cursor.getString(_cursorIndexOfRemoteKey);
            final String _tmpUploadError;
            _tmpUploadError = _cursor.getString(_cursorIndexOfUploadError);
            final int _tmpUploadVersion;
            _tmpUploadVersion = _cursor.getInt(_cursorIndexOfUploadVersion);
            final boolean _tmpInfoChangedSinceUpload;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfInfoChangedSinceUpload);
            _tmpInfoChangedSinceUpload = _tmp != 0;
            _item = new GaitSession(_tmpId,_tmpStartTimeMs,_tmpEndTimeMs,_tmpDurationSeconds,_tmpTotalSteps,_tmpAverageCadence,_tmpAverageStepLength,_tmpAverageSpeed,_tmpStepVariability,_tmpTurnCount,_tmpGaitScore,_tmpUserHeightCm,_tmpValidDurationSeconds,_tmpWalkingSeconds,_tmpSeriesJson,_tmpEventsJson,_tmpFreezeEpisodeCount,_tmpUserName,_tmpGender,_tmpAge,_tmpHealthStatus,_tmpConditionNote,_tmpPhonePosition,_tmpRawCsvName,_tmpNote,_tmpUserNote,_tmpActivityNote,_tmpDeletedAtMs,_tmpSharedAtMs,_tmpUploadState,_tmpUploadedAtMs,_tmpRemoteKey,_tmpUploadError,_tmpUploadVersion,_tmpInfoChangedSinceUpload);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the single run, since this query is never repeated.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Streams the number of trashed rows, re-counted after every change to the table.
  @Override
  public Flow<Integer> getTrashedCount() {
    // COUNT(*) returns one row with the count even when nothing matches, so an empty trash gives
    // 0.
    final String _sql = "SELECT COUNT(*) FROM gait_sessions WHERE deletedAtMs > 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"gait_sessions"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The count sits in column 0 of the single result row.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // A cursor with no rows is reported as 0, the same value as an empty trash.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // As with the other Flows, the statement outlives each run and is freed only when the
      // callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list: every column maps straight to a long, int, double, float, boolean or
  // String through the cursor and bind calls above, so no type converters are involved.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
