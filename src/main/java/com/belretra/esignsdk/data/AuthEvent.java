/*
 * Mutable holder for a single result string, read and written through its accessors.
 */
package com.belretra.esignsdk.data;

public class AuthEvent {

    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
