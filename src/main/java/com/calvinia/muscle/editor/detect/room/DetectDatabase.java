/*
 * Declares the three cache tables and one DAO for each. Room writes the getters' bodies.
 * DBExecutor builds the instance from this class and NAME, so the tasks it runs reach the DAOs
 * through the database it hands them.
 */
package com.calvinia.muscle.editor.detect.room;

import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RoomDatabase;

import com.calvinia.muscle.editor.detect.room.entities.BodyEntity;
import com.calvinia.muscle.editor.detect.room.entities.FaceEntity;
import com.calvinia.muscle.editor.detect.room.entities.HumanSegmentEntity;

import java.util.List;

/**
 * Room store of the video detection cache, one table per entity. Rows are keyed by time; writing
 * an existing time replaces the row.
 */
@Database(entities = {FaceEntity.class, BodyEntity.class, HumanSegmentEntity.class}, version = 1, exportSchema = false)
public abstract class DetectDatabase extends RoomDatabase {
    // DBExecutor opens the file by this name, so a different name would start from a new, empty
    // cache file.
    public static final String NAME = "detect_cache.db";

    public abstract FaceDao faceDao();

    public abstract BodyDao bodyDao();

    public abstract HumanSegmentDao humanSegmentDao();

    @Dao
    public interface FaceDao {
        /**
         * Returns every row in ascending time order; an empty table gives an empty list. The other
         * two DAOs read the same way.
         */
        @Query("SELECT * FROM DetectFace ORDER BY time")
        List<FaceEntity> findAll();

        /**
         * A row whose time key already exists is deleted and this one is written in its place, so
         * repeated writes for one time keep only the last.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        void insertOrUpdate(FaceEntity entity);
    }

    @Dao
    public interface BodyDao {
        @Query("SELECT * FROM DetectBody ORDER BY time")
        List<BodyEntity> findAll();

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        void insertOrUpdate(BodyEntity entity);
    }

    @Dao
    public interface HumanSegmentDao {
        @Query("SELECT * FROM DetectHumanSegment ORDER BY time")
        List<HumanSegmentEntity> findAll();

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        void insertOrUpdate(HumanSegmentEntity entity);
    }
}
