/*
 * Plain mutable bean of five strings describing this installation, set through setters and read
 * through getters with no checks or defaults, so any field that is never set stays null.
 */
package com.talrelio.xrecorder.beans;

/**
 * Describes the archiver installation to the cloud.
 */
public class ArchiverDevice {
    private String appId;
    /**
     * The network country and the locale country are kept apart, and each is taken as given.
     */
    private String networkCountry;
    private String localeCountry;
    private String osName;
    private String osVersion;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getNetworkCountry() {
        return networkCountry;
    }

    public void setNetworkCountry(String networkCountry) {
        this.networkCountry = networkCountry;
    }

    public String getLocaleCountry() {
        return localeCountry;
    }

    public void setLocaleCountry(String localeCountry) {
        this.localeCountry = localeCountry;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
