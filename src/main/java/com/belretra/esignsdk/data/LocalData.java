/*
 * Read-only model of stored licence data: the licence text plus an AppDate with feature, bundle
 * id, platform and URL. Neither class has setters, so instances are filled reflectively, as by a
 * JSON parser.
 */
package com.belretra.esignsdk.data;

public class LocalData {

    private String pituLicense;

    private AppDate appDate;

    public String getPituLicense() {
        return pituLicense;
    }

    public AppDate getAppDate() {
        return appDate;
    }

    /**
     * Static nested class, so it can be built without an outer LocalData instance.
     */
    public static class AppDate {

        private String feature;

        private String bundleId;

        private String platform;

        private String url;

        public String getFeature() {
            return feature;
        }

        public String getBundleId() {
            return bundleId;
        }

        public String getPlatform() {
            return platform;
        }

        public String getUrl() {
            return url;
        }
    }
}
