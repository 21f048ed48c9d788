/*
 * Room row for the DetectBody table, keyed by time, that stores body landmarks as a byte array.
 * by() builds a row from BodyLandmarks and toPTBody() rebuilds them. Along the way, locked is
 * stored in the detect column and enabled in the temp column.
 */
package com.calvinia.muscle.editor.detect.room.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.util.FloatArrayUtils;

@Entity(tableName = "DetectBody")
public class BodyEntity {

    @PrimaryKey
    public long time;

    @ColumnInfo(name = "data")
    public byte[] data;

    @ColumnInfo(name = "detect")
    public boolean isDetect;

    @ColumnInfo(name = "temp")
    public boolean isTemp;

    static public BodyEntity by(long time,BodyLandmarks ptBody) {
        BodyEntity entity = new BodyEntity();
        entity.time = time;
        entity.isDetect = ptBody.locked;
        entity.isTemp = ptBody.enabled;
        entity.data = ptBody.toBytes();
        return entity;
    }

    public BodyLandmarks toPTBody() {
        BodyLandmarks body = new BodyLandmarks(FloatArrayUtils.bytesToFloats(data));
        body.locked = this.isDetect;
        body.enabled = this.isTemp;
        return body;
    }
}
