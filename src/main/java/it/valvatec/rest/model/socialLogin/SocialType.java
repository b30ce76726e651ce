/*
 * Lists the three social providers a token request can name.
 */
package it.valvatec.rest.model.socialLogin;

public enum SocialType {
    GOOGLE, FACEBOOK, APPLE
}
