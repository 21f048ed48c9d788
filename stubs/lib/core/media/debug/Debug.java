// Stand-in for the media framework's debug switch, read before timing logs are written.
package lib.core.media.debug;

public final class Debug {
    public static volatile boolean enabled = false;

    private Debug() {
    }
}
