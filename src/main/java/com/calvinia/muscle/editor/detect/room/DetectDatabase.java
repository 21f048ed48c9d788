package com.calvinia.muscle.editor.detect.room;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvinia.muscle.editor.detect.room.entities.BodyEntity;
import com.calvinia.muscle.editor.detect.room.entities.FaceEntity;
import com.calvinia.muscle.editor.detect.room.entities.HumanSegmentEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the video detection cache, with the tables the entities name. Rows are keyed
 * by time; writing an existing time replaces the row.
 */
public class DetectDatabase extends SQLiteOpenHelper {
    private static final String NAME = "detect_cache.db";
    private static final String FACE = "DetectFace";
    private static final String BODY = "DetectBody";
    private static final String SEGMENT = "DetectHumanSegment";

    public DetectDatabase(Context context) {
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + FACE + " (time INTEGER PRIMARY KEY NOT NULL, data BLOB, temp INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + BODY + " (time INTEGER PRIMARY KEY NOT NULL, data BLOB, detect INTEGER NOT NULL, temp INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + SEGMENT + " (time INTEGER PRIMARY KEY NOT NULL, width INTEGER NOT NULL, height INTEGER NOT NULL, path TEXT, rect BLOB, contours BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public FaceDao faceDao() {
        return new FaceDao();
    }

    public BodyDao bodyDao() {
        return new BodyDao();
    }

    public HumanSegmentDao humanSegmentDao() {
        return new HumanSegmentDao();
    }

    public void clearAllTables() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(FACE, null, null);
        db.delete(BODY, null, null);
        db.delete(SEGMENT, null, null);
    }

    private void replace(String table, ContentValues values) {
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public class FaceDao {
        public List<FaceEntity> findAll() {
            List<FaceEntity> list = new ArrayList<>();
            try (Cursor c = getReadableDatabase().query(FACE, null, null, null, null, null, "time")) {
                while (c.moveToNext()) {
                    FaceEntity e = new FaceEntity();
                    e.time = c.getLong(c.getColumnIndexOrThrow("time"));
                    e.data = c.getBlob(c.getColumnIndexOrThrow("data"));
                    e.isTemp = c.getInt(c.getColumnIndexOrThrow("temp")) != 0;
                    list.add(e);
                }
            }
            return list;
        }

        public void insertOrUpdate(FaceEntity e) {
            ContentValues v = new ContentValues();
            v.put("time", e.time);
            v.put("data", e.data);
            v.put("temp", e.isTemp ? 1 : 0);
            replace(FACE, v);
        }
    }

    public class BodyDao {
        public List<BodyEntity> findAll() {
            List<BodyEntity> list = new ArrayList<>();
            try (Cursor c = getReadableDatabase().query(BODY, null, null, null, null, null, "time")) {
                while (c.moveToNext()) {
                    BodyEntity e = new BodyEntity();
                    e.time = c.getLong(c.getColumnIndexOrThrow("time"));
                    e.data = c.getBlob(c.getColumnIndexOrThrow("data"));
                    e.isDetect = c.getInt(c.getColumnIndexOrThrow("detect")) != 0;
                    e.isTemp = c.getInt(c.getColumnIndexOrThrow("temp")) != 0;
                    list.add(e);
                }
            }
            return list;
        }

        public void insertOrUpdate(BodyEntity e) {
            ContentValues v = new ContentValues();
            v.put("time", e.time);
            v.put("data", e.data);
            v.put("detect", e.isDetect ? 1 : 0);
            v.put("temp", e.isTemp ? 1 : 0);
            replace(BODY, v);
        }
    }

    public class HumanSegmentDao {
        public List<HumanSegmentEntity> findAll() {
            List<HumanSegmentEntity> list = new ArrayList<>();
            try (Cursor c = getReadableDatabase().query(SEGMENT, null, null, null, null, null, "time")) {
                while (c.moveToNext()) {
                    HumanSegmentEntity e = new HumanSegmentEntity();
                    e.time = c.getLong(c.getColumnIndexOrThrow("time"));
                    e.width = c.getInt(c.getColumnIndexOrThrow("width"));
                    e.height = c.getInt(c.getColumnIndexOrThrow("height"));
                    e.imagePath = c.getString(c.getColumnIndexOrThrow("path"));
                    e.rect = c.getBlob(c.getColumnIndexOrThrow("rect"));
                    e.contours = c.getBlob(c.getColumnIndexOrThrow("contours"));
                    list.add(e);
                }
            }
            return list;
        }

        public void insertOrUpdate(HumanSegmentEntity e) {
            ContentValues v = new ContentValues();
            v.put("time", e.time);
            v.put("width", e.width);
            v.put("height", e.height);
            v.put("path", e.imagePath);
            v.put("rect", e.rect);
            v.put("contours", e.contours);
            replace(SEGMENT, v);
        }
    }
}
