/*
 * Room row for the DetectFace table, keyed by time, that holds face landmark data as bytes and the
 * landmarks' enabled flag in the temp column. by() and toPTFace() convert in each direction.
 */
package com.calvinia.muscle.editor.detect.room.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.util.FloatArrayUtils;

@Entity(tableName = "DetectFace")
public class FaceEntity {

    @PrimaryKey
    public long time;

    @ColumnInfo(name = "data")
    public byte[] data;

    @ColumnInfo(name = "temp")
    public boolean isTemp;

    static public FaceEntity by(long time, FaceLandmarks ptFace) {
        FaceEntity entity = new FaceEntity();
        entity.time = time;
        entity.data = ptFace.toBytes();
        entity.isTemp = ptFace.enabled;
        return entity;
    }

    public FaceLandmarks toPTFace() {
        FaceLandmarks face = new FaceLandmarks(FloatArrayUtils.bytesToFloats(data));
        face.enabled = this.isTemp;
        return face;
    }
}
