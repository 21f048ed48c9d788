/*
 * Room row for the DetectHumanSegment table, keyed by time, that stores a ModelInfo. The name goes
 * to the path column and width and height are copied as they are. The points and normals float
 * arrays are stored as bytes in the rect and contours columns. toPTHumanSegment reverses each
 * mapping into a new ModelInfo.
 */
package com.calvinia.muscle.editor.detect.room.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.calvinia.muscle.editor.landmark.model.ModelInfo;
import com.calvinia.muscle.editor.util.FloatArrayUtils;

@Entity(tableName = "DetectHumanSegment")
public class HumanSegmentEntity {

    @PrimaryKey
    public long time;

    @ColumnInfo(name = "width")
    public int width;

    @ColumnInfo(name = "height")
    public int height;

    @ColumnInfo(name = "path")
    public String imagePath;

    @ColumnInfo(name = "rect")
    public byte[] rect;

    @ColumnInfo(name = "contours")
    public byte[] contours;

    static public HumanSegmentEntity by(long time, ModelInfo model) {
        HumanSegmentEntity entity = new HumanSegmentEntity();
        entity.time = time;
        entity.imagePath = model.name;
        entity.width = model.width;
        entity.height = model.height;
        entity.rect = FloatArrayUtils.floatsToBytes(model.points);
        entity.contours = FloatArrayUtils.floatsToBytes(model.normals);
        return entity;
    }

    public ModelInfo toPTHumanSegment() {
        ModelInfo model = new ModelInfo();
        model.name = this.imagePath;
        model.width = this.width;
        model.height = this.height;
        model.points = FloatArrayUtils.bytesToFloats(rect);
        model.normals = FloatArrayUtils.bytesToFloats(contours);
        return model;
    }
}
