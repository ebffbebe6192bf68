/*
 * Defines the Room database at schema version 8, with gait sessions and subject records, and hands
 * out one shared instance per process. getInstance builds it on first use and upgrades older files
 * one step at a time from version 2. Each step adds NOT NULL columns or tables with defaults so
 * existing rows stay valid. Sessions go through a hand-written DAO and subjects through Room's
 * generated one.
 */
package com.brilano.gait.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [GaitSession::class, SubjectRecord::class],
    version = 8,
    exportSchema = false,
)
abstract class GaitDatabase : RoomDatabase() {
    /** The project's own DAO (GaitSessionDao_Impl.java); Room generates only SubjectDao's. */
    private val sessionDao: GaitSessionDao by lazy { GaitSessionDao_Impl(this) }

    fun gaitSessionDao(): GaitSessionDao = sessionDao
    abstract fun subjectDao(): SubjectDao

    companion object {
        /**
         * Volatile so that a thread reading INSTANCE outside the lock sees a database fully built
         * by another thread.
         */
        @Volatile
        private var INSTANCE: GaitDatabase? = null

        /**
         * SQLite needs a DEFAULT to add a NOT NULL column to a table that already has rows. Old
         * rows take that value, so a session saved before version 3 reads back with age 0 and
         * userName ''.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN userName TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN gender TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN age INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN healthStatus TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN conditionNote TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN phonePosition TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN rawCsvName TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * IF NOT EXISTS lets this step run even when the table is already present. Room checks the
         * resulting table against the SubjectRecord entity after migrating, so these columns and
         * types must match it.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `subjects` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `userName` TEXT NOT NULL DEFAULT '',
                        `gender` TEXT NOT NULL DEFAULT '',
                        `age` INTEGER NOT NULL DEFAULT 0,
                        `heightCm` INTEGER NOT NULL DEFAULT 0,
                        `healthStatus` TEXT NOT NULL DEFAULT '',
                        `conditionNote` TEXT NOT NULL DEFAULT '',
                        `phonePosition` TEXT NOT NULL DEFAULT '',
                        `updatedAtMs` INTEGER NOT NULL DEFAULT 0
                    )
                    """.trimIndent(),
                )
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN userNote TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN sharedAtMs INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN activityNote TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN deletedAtMs INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Sessions recorded before version 7 start with uploadState 0, uploadedAtMs 0 and empty
         * remoteKey and uploadError.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN uploadState INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN uploadedAtMs INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN remoteKey TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN uploadError TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN uploadVersion INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE gait_sessions ADD COLUMN infoChangedSinceUpload INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Double-checked locking: once the database is built, the unlocked read returns it without
         * taking the lock. The second check inside synchronized stops two threads that both saw
         * null from building two databases, and the instance is stored before the lock is
         * released.
         */
        fun getInstance(context: Context): GaitDatabase {
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the singleton from holding on to an Activity. When
                // no migration path exists, such as a file at version 1 while the chain starts at
                // 2, fallbackToDestructiveMigration makes Room drop and recreate the tables.
                // Stored sessions and subjects are lost instead of the database failing to open.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    GaitDatabase::class.java,
                    "pd_gait_monitor.db",
                )
                    .addMigrations(
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                    )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
