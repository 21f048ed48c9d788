// Stand-in for the ad framework's configuration: the ids and switches the app hands to the
// ad SDK, which has no use for them here.
package lib.core;

import com.prilaren.feedback.VersionType;

public class AdConfig {

    public AdConfig(String bannerUnitId, String interstitialUnitId, String nativeUnitId, String rewardUnitId,
                    boolean adsEnabled, boolean testMode, boolean personalized, String adAppId, String appId,
                    String channel, String secret, VersionType versionType, String packageTag, boolean debug,
                    String packageName) {
    }
}
