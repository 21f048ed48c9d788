// Stand-in for the SDK's remote resource locator: turns a resource path into its download URL.
// There is no network here: the CDN's store is the app's assets folder cdn/ (the packs' placeholder
// art), handed out as file:///android_asset/cdn/<path> addresses. The origin host is a placeholder,
// like the app's other "YOUR_..." ids.
package sdk.common.resource;

import android.net.Uri;

public class ResourceManager {
    private static final String CDN_HOST = "file:///android_asset/cdn/";
    private static final String ORIGIN_HOST = "https://res.example.com/YOUR_APP_ID/";
    private static final ResourceManager instance = new ResourceManager();

    public static ResourceManager getInstance() {
        return instance;
    }

    /** Each path segment is URL-encoded; the slashes between them are kept. */
    public String getUrl(boolean cdn, String path) {
        StringBuilder url = new StringBuilder(cdn ? CDN_HOST : ORIGIN_HOST);
        String[] segments = path.startsWith("/") ? path.substring(1).split("/", -1) : path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) url.append('/');
            url.append(Uri.encode(segments[i]));
        }
        return url.toString();
    }
}
