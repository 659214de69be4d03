package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.launcherlib.internal.cloud.microservices.credentials.dto.OAuthCredential;

/**
 * REST interface to fetch OAuth credentials from the micro service.
 */
public interface OAuthCredentialService {

    @bjr(a = "/api/v1/config/oauth/get")
    amf<OAuthCredential> fetchOAuthCredential(
            @bkf(a = "launcherId") String launcherId,
            @bkf(a = "appId") String appId,
            @bkf(a = "oauthId") String oauthId);
}
