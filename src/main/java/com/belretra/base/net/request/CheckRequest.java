/*
 * Immutable body of the licence check. Gson uses the field names as JSON keys, so renaming a field
 * changes the request.
 */
package com.belretra.base.net.request;

public class CheckRequest {

    private final String pituLicense;

    private final String bundleId;

    private final String platform;

    private final String timestamp;

    private final String deviceId;

    /**
     * sign arrives ready-made; this class does not compute it.
     */
    private final String sign;

    public CheckRequest(String pituLicense, String bundleId, String platform, String timestamp, String deviceId, String sign) {
        this.pituLicense = pituLicense;
        this.bundleId = bundleId;
        this.platform = platform;
        this.timestamp = timestamp;
        this.deviceId = deviceId;
        this.sign = sign;
    }
}
