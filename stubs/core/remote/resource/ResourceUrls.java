// Stand-in for the core library's remote resource URLs: same mapping as the SDK's ResourceManager.
package core.remote.resource;

import sdk.common.resource.ResourceManager;

public class ResourceUrls {
    private static final ResourceUrls instance = new ResourceUrls();

    public static ResourceUrls getInstance() {
        return instance;
    }

    public String getUrl(boolean cdn, String path) {
        return ResourceManager.getInstance().getUrl(cdn, path);
    }
}
