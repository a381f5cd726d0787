/*
 * Immutable holder of one app's listing fields, all kept as strings, including size, rating and
 * download figures, so any parsing or formatting happens outside this class.
 */
package com.zenlezo.appStore.model;

public class ListAppDetail {
    private final String appName, companyName, appSize, appIcon, appUrl, appId, appRating, appDownloads, appPackage;

    /**
     * All nine parameters are Strings, so arguments passed in the wrong order still compile;
     * callers must keep this exact order.
     */
    public ListAppDetail(String appName, String companyName, String appSize, String appIcon, String appUrl,
                         String appId, String appRating, String appDownloads, String appPackage) {
        this.appName = appName;
        this.companyName = companyName;
        this.appSize = appSize;
        this.appIcon = appIcon;
        this.appUrl = appUrl;
        this.appId = appId;
        this.appRating = appRating;
        this.appDownloads = appDownloads;
        this.appPackage = appPackage;
    }

    public String getAppName() { return appName; }

    public String getCompanyName() { return companyName; }

    public String getAppSize() { return appSize; }

    public String getAppIcon() { return appIcon; }

    public String getAppId() { return appId; }

    public String getAppRating() { return appRating; }

    public String getAppDownloads() { return appDownloads; }

    public String getAppPackage() { return appPackage; }
}
