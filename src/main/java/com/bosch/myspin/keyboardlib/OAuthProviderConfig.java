/*
 * Immutable holder for one provider's identifiers and endpoint URLs; the constructor stores its
 * six arguments unchecked and the getters return them as given.
 */
package com.bosch.myspin.keyboardlib;

/**
 * OAuth provider of a web app as given by the whitelist.
 */
public class OAuthProviderConfig {

    /**
     * All fields are final and strings are immutable, so an instance never changes after
     * construction.
     */
    private final String id;
    private final String name;
    private final String scope;
    private final String authorizationEndpoint;
    private final String tokenEndpoint;
    private final String logoutEndpoint;

    /**
     * @param id the provider id
     * @param name the provider name
     * @param scope the scope requested at login, may be null
     * @param authorizationEndpoint url of the authorization endpoint
     * @param tokenEndpoint url of the token endpoint
     * @param logoutEndpoint url of the token revocation endpoint, may be null
     */
    public OAuthProviderConfig(String id, String name, String scope, String authorizationEndpoint,
            String tokenEndpoint, String logoutEndpoint) {
        // There are no null or format checks: a null id, name or endpoint passes through as null
        // to whoever reads it.
        this.id = id;
        this.name = name;
        this.scope = scope;
        this.authorizationEndpoint = authorizationEndpoint;
        this.tokenEndpoint = tokenEndpoint;
        this.logoutEndpoint = logoutEndpoint;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getScope() {
        return scope;
    }

    public String getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getLogoutEndpoint() {
        return logoutEndpoint;
    }
}
