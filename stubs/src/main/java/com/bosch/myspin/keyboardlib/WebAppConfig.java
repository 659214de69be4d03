// Stands in for the cloud client library's web app configuration (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * How a web app is opened: start URL, domain, user agent and load timeout.
 */
public class WebAppConfig {

    private final String startUrl;
    private final String domain;
    private final String userAgent;
    private final int timeout;

    public WebAppConfig(String startUrl, String domain, String userAgent, int timeout) {
        this.startUrl = startUrl;
        this.domain = domain;
        this.userAgent = userAgent;
        this.timeout = timeout;
    }

    public String getStartUrl() {
        return startUrl;
    }
}
