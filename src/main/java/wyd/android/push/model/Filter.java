/*
 * Plain data holder naming the system, platform, device, app and app version a notice targets; no
 * matching is done here.
 */
package wyd.android.push.model;

/**
 * Which devices and apps a notice is meant for.
 */
public class Filter
{
    /**
     * Each field starts as an empty string, so a getter returns null only after a setter was given
     * null.
     */
    private String system = "";
    private String platform = "";
    private String deviceId = "";
    private String appName = "";
    private String appVersion = "";

    public String getSystem() { return system; }
    public void setSystem(String system) { this.system = system; }

    public String getPlatform() { return platform; }
    public void setPlatform(String platform) { this.platform = platform; }

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }

    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
}
