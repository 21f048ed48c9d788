/*
 * Checks BodyLandmarks and FaceLandmarks, which wrap flat float arrays whose slot 0 holds the
 * count of bodies or faces. The tests cover blending two body sets, the round trip through toBytes
 * and FloatArrayUtils.bytesToFloats, face normalisation and scaling, and whether copyFaceInfo
 * reads the same block as PoseUtils.extractPerson.
 */
package com.calvinia.muscle.editor.landmark.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calvinia.muscle.editor.util.FloatArrayUtils;
import com.calvinia.muscle.editor.util.PoseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandmarksTest {

    /**
     * Builds 1 + count × 34 floats, all set to value, then puts count in slot 0. For example,
     * bodies(2, 3f) gives 69 floats: slot 0 is 2 and the rest are 3.
     */
    private static float[] bodies(int count, float value) {
        float[] p = new float[1 + count * 34];
        java.util.Arrays.fill(p, value);
        p[0] = count;
        return p;
    }

    @Test
    public void blendWeightsTheSecondSetAndKeepsTheSetWithMoreBodiesWhenCountsDiffer() {
        // Blending 0 and 4 with weight 0.25 must give 1 in every point slot, which is 0 + (4 − 0)
        // × 0.25, while the count stays 1.
        BodyLandmarks blended = BodyLandmarks.blend(new BodyLandmarks(bodies(1, 0f)), new BodyLandmarks(bodies(1, 4f)), 0.25f);
        float[] out = FloatArrayUtils.bytesToFloats(blended.toBytes());
        assertEquals(1f, out[0], 0f);
        assertEquals(1f, out[1], 1e-6f);
        assertEquals(1f, out[34], 1e-6f);
        // When the first set has two bodies and the second one, the result is the first set
        // unchanged and the weight has no effect.
        BodyLandmarks more = BodyLandmarks.blend(new BodyLandmarks(bodies(2, 3f)), new BodyLandmarks(bodies(1, 4f)), 0.9f);
        assertEquals(2, more.pointCount);
        assertArrayEquals(bodies(2, 3f), FloatArrayUtils.bytesToFloats(more.toBytes()), 0f);
    }

    @Test
    public void faceNormalizeFlipsYAndCopyFaceInfoReadsTheFaceBlockThatPoseUtilsReads() {
        float[] data = new float[1 + 2 * 216];
        data[0] = 2;
        // Values cycle through (i % 7) / 7, all in [0, 1), so neighbouring slots differ.
        for (int i = 1; i < data.length; i++) data[i] = (i % 7) / 7f;
        FaceLandmarks face = new FaceLandmarks(data);
        float[] n = face.normalize();
        assertEquals(2f, n[0], 0f);
        // x maps to 2x − 1, and y is flipped first: for data[2] = 2/7 the expected value is (5/7)
        // × 2 − 1 = 3/7.
        assertEquals(data[1] * 2 - 1, n[1], 1e-6f);
        assertEquals((1 - data[2]) * 2 - 1, n[2], 1e-6f);
        float[] scaled = face.scale(10f, 100f);
        // scale multiplies the first coordinate of a point by the first factor and the second by
        // the second; the tolerances grow with the factor.
        assertEquals(data[221] * 10f, scaled[221], 1e-5f);
        assertEquals(data[222] * 100f, scaled[222], 1e-4f);

        float[] fromFace = new float[212], box = new float[4];
        float[] fromPose = new float[212], box2 = new float[4];
        face.copyFaceInfo(1, fromFace, box);
        PoseUtils.extractPerson(data, 1, fromPose, box2);
        assertArrayEquals(fromPose, fromFace, 0f);
        assertArrayEquals(box2, box, 0f);
        // Face 1's points start at 221 = 1 + 216 + 4, after the count, face 0's 216 floats and
        // face 1's four-float box.
        assertEquals(data[221], fromFace[0], 0f);
        // With a count of 2, index 2 is out of range, and copyFaceInfo reports false.
        assertFalse(face.copyFaceInfo(2, fromFace, box));
    }
}
