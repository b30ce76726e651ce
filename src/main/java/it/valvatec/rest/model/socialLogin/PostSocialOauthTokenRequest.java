/*
 * Carries a social provider and its access token, both set by the constructor; the class has no
 * accessors.
 */
package it.valvatec.rest.model.socialLogin;

public class PostSocialOauthTokenRequest {
    private SocialType socialType;
    private String accessToken;

    public PostSocialOauthTokenRequest(SocialType socialType, String accessToken) {
        this.socialType = socialType;
        this.accessToken = accessToken;
    }
}
