// Stand-in for the media library's pixel format codes passed to the native detectors.
package core.media.format;

public enum PixelFormat {
    PIXEL_RGB(1),
    PIXEL_RGBA(2),
    PIXEL_BGRA(3);

    private final int code;

    PixelFormat(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** Same code; callers in other modules use this name. */
    public int getValue() {
        return code;
    }
}
