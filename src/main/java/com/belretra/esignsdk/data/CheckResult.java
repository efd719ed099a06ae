/*
 * Licence check answer with a status and an expiry; it has no setters, so its fields are filled
 * reflectively.
 */
package com.belretra.esignsdk.data;

public class CheckResult {

    private int status;

    private long expiredTime;

    public int getStatus() {
        return status;
    }

    public long getExpiredTime() {
        return expiredTime;
    }
}
