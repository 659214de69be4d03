// Stands in for the cloud client library's response status struct (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * Status of a cloud answer: a code and its text.
 */
public class ResponseInfo {

    private final int statusId;
    private String statusText;

    public ResponseInfo(int statusId) {
        this.statusId = statusId;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public int getCode() {
        return statusId;
    }

    public String getMessage() {
        return statusText;
    }
}
