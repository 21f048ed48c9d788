/*
 * Mutable width and height pair whose equality and hash use both fields, but whose natural
 * ordering compares only the area.
 */
package app.geom;

import app.util.Equality;

public class Size2 implements Comparable<Size2> {
    public int width;
    public int height;

    @Override
    public int compareTo(Size2 o) {
        // Sizes 2x6 and 3x4 both have area 12, so this returns 0 for them even though equals is
        // false.
        return Integer.compare(area(), o.area());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Size2.class != o.getClass()) return false;
        Size2 that = (Size2) o;
        return width == that.width && height == that.height;
    }

    public int area() {
        return width * height;
    }

    @Override
    public int hashCode() {
        return Equality.hash(width, height);
    }

    @Override
    public String toString() {
        return "Size{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }
}
