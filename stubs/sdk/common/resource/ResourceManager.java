// Stand-in for the SDK's remote resource locator: turns a resource path into its download URL.
// The hosts are placeholders, like the app's other "YOUR_..." ids.
package sdk.common.resource;

import android.net.Uri;

public class ResourceManager {
    private static final String CDN_HOST = "https://cdn.example.com/YOUR_APP_ID/";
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
