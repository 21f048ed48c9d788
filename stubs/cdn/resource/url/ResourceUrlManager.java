// Stand-in for the CDN library's URL builder: same mapping as the SDK's ResourceManager.
package cdn.resource.url;

import sdk.common.resource.ResourceManager;

public class ResourceUrlManager {
    private static final ResourceUrlManager instance = new ResourceUrlManager();

    public static ResourceUrlManager getInstance() {
        return instance;
    }

    public String getUrl(boolean cdn, String path) {
        return ResourceManager.getInstance().getUrl(cdn, path);
    }
}
