/*
 * Immutable holder of three strings, a package name, a name and an app icon value, all set by the
 * constructor and only read afterwards.
 */
package com.zenlezo.appStore.model;

public class AppHintModel {
    private final String packageName, name, appIcon;

    public AppHintModel(String packageName, String name, String appIcon) {
        this.packageName = packageName;
        this.name = name;
        this.appIcon = appIcon;
    }

    public String getPackageName() { return packageName; }

    public String getName() { return name; }

    public String getAppIcon() { return appIcon; }
}
