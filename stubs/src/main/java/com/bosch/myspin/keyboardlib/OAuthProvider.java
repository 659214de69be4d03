// Stands in for the cloud client library's OAuth provider struct (cloud client core).
package com.bosch.myspin.keyboardlib;

import java.util.Map;
import java.util.Objects;

/**
 * An OAuth provider of a web app, identified by its name. Client id and redirect URI are not
 * carried by the whitelist (the micro service hands them out), so they read as unset.
 */
public class OAuthProvider {

    private String name;
    private String authorizeUrl;
    private String accessTokenUrl;
    private String revokeTokenUrl;
    private String scope;
    private Map<String, String> properties;

    public void setName(String name) {
        this.name = name;
    }

    public void setAuthorizeUrl(String authorizeUrl) {
        this.authorizeUrl = authorizeUrl;
    }

    public void setAccessTokenUrl(String accessTokenUrl) {
        this.accessTokenUrl = accessTokenUrl;
    }

    public void setRevokeTokenUrl(String revokeTokenUrl) {
        this.revokeTokenUrl = revokeTokenUrl;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getId() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getAuthorizationUrl() {
        return authorizeUrl;
    }

    public String getTokenUrl() {
        return accessTokenUrl;
    }

    public String getScope() {
        return scope;
    }

    public String getRevokeTokenUrl() {
        return revokeTokenUrl;
    }

    public String getClientId() {
        return null;
    }

    public String getRedirectUri() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OAuthProvider)) {
            return false;
        }
        OAuthProvider other = (OAuthProvider) o;
        return Objects.equals(name, other.name) && Objects.equals(authorizeUrl, other.authorizeUrl)
                && Objects.equals(accessTokenUrl, other.accessTokenUrl)
                && Objects.equals(revokeTokenUrl, other.revokeTokenUrl) && Objects.equals(scope, other.scope)
                && Objects.equals(properties, other.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, authorizeUrl, accessTokenUrl, revokeTokenUrl, scope, properties);
    }
}
