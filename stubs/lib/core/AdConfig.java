// Stand-in for the ad framework's configuration: the ids and switches the app hands to the ad SDK.
package lib.core;

import com.prilaren.feedback.VersionType;

public class AdConfig {
    public final String bannerUnitId;
    public final String interstitialUnitId;
    public final String nativeUnitId;
    public final String rewardUnitId;
    public final boolean adsEnabled;
    public final boolean testMode;
    public final boolean personalized;
    public final String adAppId;
    public final String appId;
    public final String channel;
    public final String secret;
    public final VersionType versionType;
    public final String packageTag;
    public final boolean debug;
    public final String packageName;

    public AdConfig(String bannerUnitId, String interstitialUnitId, String nativeUnitId, String rewardUnitId,
                    boolean adsEnabled, boolean testMode, boolean personalized, String adAppId, String appId,
                    String channel, String secret, VersionType versionType, String packageTag, boolean debug,
                    String packageName) {
        this.bannerUnitId = bannerUnitId;
        this.interstitialUnitId = interstitialUnitId;
        this.nativeUnitId = nativeUnitId;
        this.rewardUnitId = rewardUnitId;
        this.adsEnabled = adsEnabled;
        this.testMode = testMode;
        this.personalized = personalized;
        this.adAppId = adAppId;
        this.appId = appId;
        this.channel = channel;
        this.secret = secret;
        this.versionType = versionType;
        this.packageTag = packageTag;
        this.debug = debug;
        this.packageName = packageName;
    }
}
