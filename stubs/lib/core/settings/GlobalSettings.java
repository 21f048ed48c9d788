// Stand-in for the framework's global switches: the app turns them off at start.
package lib.core.settings;

public final class GlobalSettings {
    /** Whether the framework's shared features (debug panels, logging) are on. */
    public static volatile boolean enabled = true;

    private GlobalSettings() {
    }
}
