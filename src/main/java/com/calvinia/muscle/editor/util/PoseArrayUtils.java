package com.calvinia.muscle.editor.util;

import java.util.Arrays;

public class PoseArrayUtils {

    //limit the number of persons. Return null if the array is null.
    public static float[] limitPersons(float[] src, int limitCount) {
        if (src == null) {
            return null;
        }

        // Trusts src[0] as the count. Within the limit, the same array is returned, not a copy.
        if (src[0] <= limitCount) {
            return src;
        }

        // Keeps the first limitCount persons. src must hold that many.
        float[] ret = new float[1 + limitCount * 54 * 4];
        ret[0] = limitCount;
        System.arraycopy(src, 1, ret, 1, limitCount * 54 * 4);
        return ret;
    }

    //divide coordinate values
    public static void divideCoords(float[] coordsHolder, int array_start_index, int size, int resWidth, int resHeight) {
        if (coordsHolder == null)
            return;
        DebugLog.log(size % 2 == 0);
        DebugLog.log(coordsHolder.length >= array_start_index + size);
        // The size - 1 bound stops an odd size from reading past its last pair. Even offsets are
        // divided by width, odd ones by height.
        for (int i = 0; i < size - 1; i += 2) {
            coordsHolder[i + array_start_index] /= resWidth;
            coordsHolder[i + 1 + array_start_index] /= resHeight;
        }
    }

    //divide coordinate values
    public static void normalizeCoords(float[] coordsHolder, int resWidth, int resHeight) {
        int array_start_index = 1;//skip person count
        // Everything after the count is treated as x,y pairs.
        int size = coordsHolder.length - 1;
        divideCoords(coordsHolder, array_start_index, size, resWidth, resHeight);
    }

    //Sort persons by the first value of their data, smallest first. (Nothing to do for personCount 0 or 1)
    public static void sortPersons(float[] src) {
        int personCount = (int) src[0];
        if (personCount <= 1) {
            return;
        }

        //start index of each person
        Integer[] indices = new Integer[personCount];
        for (int i = 0; i < personCount; i++) {
            indices[i] = 1 + i * (54 * 4);
        }
        // Sorts start offsets instead of moving data. The comparator reads src, which stays
        // unchanged until the copy below.
        Arrays.sort(indices, (o1, o2) -> Float.compare(src[o1], src[o2]));

        //sort
        float[] cache = src.clone();
        for (int i = 0; i < personCount; i++) {
            System.arraycopy(cache, indices[i], src, 1 + i * (54 * 4), 54 * 4);
        }
    }

}
