// Stand-in for the mole detector's result: a box (x, y, w, h) and its probability.
package com.gzy.moledetect;

public class DetectedObj {
    public float x;
    public float y;
    public float w;
    public float h;
    public float prob;
}
